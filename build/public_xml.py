#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource found in res/ pinned to its id in the
committed R (com/nd/meetingrecord/main/R.java, the superset of the four R classes), and
values/ids.xml with each @+id of the layouts (aapt wants a public id defined in values/).
Fails on a resource whose name the committed R lacks. Usage: public_xml.py PROJECT_DIR"""
import os, re, sys, xml.etree.ElementTree as ET

root = sys.argv[1] if len(sys.argv) > 1 else '.'
res = os.path.join(root, 'src/main/res')
committed, cls = {}, None
for line in open(os.path.join(root, 'src/main/java/com/nd/meetingrecord/main/R.java'), encoding='utf-8'):
    m = re.search(r'final class (\w+)', line)
    if m: cls = m.group(1)
    m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and cls != 'styleable': committed[(cls, m.group(1))] = m.group(2)

found, layout_ids = set(), set()
for d in sorted(os.listdir(res)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        path = os.path.join(res, d, f)
        if kind != 'values':
            found.add((kind, f.split('.')[0]))
            if kind == 'layout':
                for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                    found.add(('id', m.group(1)))
                    layout_ids.add(m.group(1))
            continue
        if f in ('public.xml', 'ids.xml'):
            continue
        for e in ET.parse(path).getroot():
            name = e.get('name')
            if e.tag == 'declare-styleable':
                for a in e:
                    if a.get('format') or len(a):
                        found.add(('attr', a.get('name')))
            elif e.tag == 'item':
                found.add((e.get('type'), name))
            elif e.tag in ('string-array', 'integer-array', 'array'):
                found.add(('array', name))
            else:
                found.add((e.tag, name))

missing = sorted(k for k in found if k not in committed)
if missing:
    sys.exit('not in the committed R: ' + ', '.join('%s/%s' % k for k in missing))
ids = sorted(found, key=lambda k: committed[k])
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by build/public_xml.py: each resource at its committed R id -->\n<resources>\n')
    for t, n in ids:
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, committed[(t, n)]))
    out.write('</resources>\n')
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by build/public_xml.py -->\n<resources>\n')
    for n in sorted(layout_ids):
        out.write('    <item type="id" name="%s"/>\n' % n)
    out.write('</resources>\n')
