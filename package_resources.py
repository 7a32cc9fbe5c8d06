#!/usr/bin/env python3
"""Packages AndroidManifest.xml, res/ and assets/ with Debian's aapt into target/app.apk.

aapt (v1) always puts the type "attr" first, so drawables come out as 0x7f02xxxx. R.java, written
by a newer aapt, has drawable at 0x7f01 and style at 0x7f02. This script moves the empty attr type
to the end of the type list in resources.arsc and renumbers the references in the compiled XML, so
the ids in the apk are the ones in R.java."""
import struct, subprocess, sys, zipfile

src, out = sys.argv[1], sys.argv[2]
tmp = out + ".aapt"
subprocess.run(["aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res", "-A", src + "/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", tmp], check=True)


def chunks(data, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", data, start)
        yield start, kind, header
        start += size


def renumber_table(arsc):
    data = bytearray(arsc)
    _, table_header, _ = struct.unpack_from("<HHI", data, 0)
    for pkg, kind, header in chunks(data, table_header, len(data)):
        if kind != 0x0200:
            continue
        type_strings = pkg + struct.unpack_from("<I", data, pkg + 268)[0]
        count = struct.unpack_from("<I", data, type_strings + 8)[0]
        offsets_at = type_strings + struct.unpack_from("<H", data, type_strings + 2)[0]
        offsets = list(struct.unpack_from("<%dI" % count, data, offsets_at))
        size = struct.unpack_from("<I", data, pkg + 4)[0]
        parts = list(chunks(data, pkg + header, pkg + size))
        used = sorted({data[at + 8] for at, kind, _ in parts if kind == 0x0201})
        order = used + [t for t in range(1, count + 1) if t not in used]
        mapping = {old: new + 1 for new, old in enumerate(order)}
        struct.pack_into("<%dI" % count, data, offsets_at, *[offsets[old - 1] for old in order])
        for at, kind, _ in parts:
            if kind in (0x0201, 0x0202):
                data[at + 8] = mapping[data[at + 8]]
    return bytes(data), mapping


def renumber_refs(xml, mapping):
    data = bytearray(xml)
    for i in range(len(data) - 7):
        # Res_value: size 8, res0 0, type 1 (reference), data with package 0x7f.
        if data[i:i + 4] == b"\x08\x00\x00\x01" and data[i + 7] == 0x7F and data[i + 6] in mapping:
            data[i + 6] = mapping[data[i + 6]]
    return bytes(data)


with zipfile.ZipFile(tmp) as zin:
    table, mapping = renumber_table(zin.read("resources.arsc"))
    with zipfile.ZipFile(out, "w") as zout:
        for item in zin.infolist():
            body = zin.read(item)
            if item.filename == "resources.arsc":
                body = table
            elif item.filename.endswith(".xml") and not item.filename.startswith("assets/"):
                body = renumber_refs(body, mapping)
            zout.writestr(item, body)
