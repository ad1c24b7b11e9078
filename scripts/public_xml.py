#!/usr/bin/env python3
"""Writes res/values/public.xml: each resource that res/ defines and that the first commit's R
files name keeps the id those files give it (a style by its R name, dots as underscores; the
ids of attr enum values too). Run by the build before aapt."""
import os
import re
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_FILES = ['src/main/java/com/melvera/SmartGPS/' + n for n in ('R.java', 'R.3.java')] \
    + ['src/main/java/com/quanotra/SmartEco/R.java']
RES = os.path.join(ROOT, 'res')
OUT = os.path.join(RES, 'values', 'public.xml')
VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
               'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'style': 'style',
               'attr': 'attr', 'plurals': 'plurals', 'drawable': 'drawable', 'fraction': 'fraction'}


def r_ids():
    """(type, name) -> id, from the first commit's R files (the first file to name one wins)."""
    ids = {}
    for path in R_FILES:
        src = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(os.path.join(ROOT, path)).read(), flags=re.S)
        attrs_by_ref = {}
        styleable_index, styleable_arrays = {}, {}
        kind = None
        for m in re.finditer(r'class\s+(\w+)|int\s*(\[\])?\s+(\w+)\s*=\s*(\{[^}]*\}|[^;]+);', src):
            if m.group(1):
                kind = m.group(1) if m.group(1) != 'R' else None
                continue
            is_array, name, value = m.group(2), m.group(3), m.group(4).strip()
            if kind == 'styleable':
                if is_array:
                    styleable_arrays[name] = [v.strip() for v in value.strip('{}').split(',') if v.strip()]
                else:
                    styleable_index[name] = int(value, 0)
            elif kind and not is_array:
                ids.setdefault((kind, name), int(value, 0))
                if kind == 'attr':
                    attrs_by_ref['R.attr.' + name] = int(value, 0)
        for name, index in styleable_index.items():
            for styleable, values in styleable_arrays.items():
                if name.startswith(styleable + '_') and index < len(values):
                    v = values[index]
                    attr_id = attrs_by_ref.get(v) if v.startswith('R.') else int(v, 0)
                    if attr_id is not None:
                        ids.setdefault(('attr', name[len(styleable) + 1:]), attr_id)
    return ids


def defined():
    """(type, name) of every resource that res/ defines."""
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, f)
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
                continue
            if path == OUT:
                continue
            for el in ET.parse(path).getroot():
                name = el.get('name')
                if el.tag == 'declare-styleable':
                    found.update(('attr', a.get('name')) for a in el if a.get('name') and ':' not in a.get('name'))
                    found.update(('id', v.get('name')) for a in el for v in a if v.tag in ('enum', 'flag'))
                elif el.tag == 'item' and el.get('type'):
                    found.add((el.get('type'), name))
                elif el.tag in VALUE_TYPES and name:
                    found.add((VALUE_TYPES[el.tag], name))
    return found


def main():
    ids = r_ids()
    type_byte = {}
    for (kind, _), rid in ids.items():
        type_byte.setdefault(kind, []).append(rid >> 16)
    type_byte = {k: max(set(v), key=v.count) for k, v in type_byte.items()}
    taken, lines = set(), []
    for kind, name in sorted(defined()):
        rid = ids.get((kind, name.replace('.', '_')))
        if rid is None or rid >> 16 != type_byte[kind] or rid in taken:
            continue
        taken.add(rid)
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, rid))
    text = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Made by scripts/public_xml.py -->\n<resources>\n' \
        + '\n'.join(lines) + '\n</resources>\n'
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    if not os.path.exists(OUT) or open(OUT).read() != text:
        with open(OUT, 'w') as out:
            out.write(text)


if __name__ == '__main__':
    main()
