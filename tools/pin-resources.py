#!/usr/bin/env python3
# Writes src/main/res/values/public.xml and ids.xml so that aapt gives every resource that res/
# defines the id it has in the committed R class (com.garlelin.tremotephilips.R).
# Run from the project's root after adding or removing a resource.
import os, re

R = 'src/main/java/com/garlelin/tremotephilips/R.java'
RES = 'src/main/res'
DSLV_ATTRS = ['collapsed_height', 'drag_scroll_start', 'max_drag_scroll_speed', 'float_background_color',
	'remove_mode', 'track_drag_sort', 'float_alpha', 'slide_shuffle_speed', 'remove_animation_duration',
	'drop_animation_duration', 'drag_enabled', 'sort_enabled', 'remove_enabled', 'drag_start_mode',
	'drag_handle_id', 'fling_handle_id', 'click_remove_id', 'use_default_controller']

ids = {}
src = open(R).read()
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
	for name, value in re.findall(r'int (\w+) = (\d+);', m.group(2)):
		ids.setdefault(m.group(1), {})[name] = int(value)

defined = {'id': set(ids['id']), 'attr': set(DSLV_ATTRS)}
for folder in sorted(os.listdir(RES)):
	kind = folder.split('-')[0]
	for f in sorted(os.listdir(os.path.join(RES, folder))):
		if kind != 'values':
			defined.setdefault(kind, set()).add(f.split('.')[0])
		elif f not in ('public.xml', 'ids.xml'):
			text = open(os.path.join(RES, folder, f)).read()
			for tag, name in re.findall(r'<(string|color|bool|style|string-array|array|attr)\s+name="(\w+)"', text):
				kind2 = {'string-array': 'array'}.get(tag, tag)
				defined.setdefault(kind2, set()).add(name)

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/pin-resources.py -->', '<resources>']
for kind in sorted(defined):
	for name in sorted(defined[kind]):
		if name in ids.get(kind, {}):
			out.append('\t<public type="%s" name="%s" id="0x%08x" />' % (kind, name, ids[kind][name]))
		else:
			print('not in R: %s/%s' % (kind, name))
out.append('</resources>')
open(os.path.join(RES, 'values', 'public.xml'), 'w').write('\n'.join(out) + '\n')
idx = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/pin-resources.py -->', '<resources>']
idx += ['\t<item type="id" name="%s" />' % n for n in sorted(ids['id'])]
idx.append('</resources>')
open(os.path.join(RES, 'values', 'ids.xml'), 'w').write('\n'.join(idx) + '\n')
