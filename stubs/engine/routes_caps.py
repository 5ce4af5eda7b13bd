"""Engine stand-in endpoints for the native capability pages (scenes/caps*): the PDF that
files.pdf shows, its page scene, geo.track's page, fixes and proof, and the claim link camera.qr
hands on."""
import json, os

from standin import LOCK, page, text, item


def pdf_bytes(pages):
    """A small valid PDF of `pages` pages, each saying its number."""
    objs = ["<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(pages)), pages),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i in range(pages):
        draw = "BT /F1 36 Tf 72 720 Td (Page %d) Tj ET" % (i + 1)
        objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % (5 + 2 * i))
        objs.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(draw), draw))
    out, offsets = "%PDF-1.4\n", []
    for n, body in enumerate(objs, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (n, body)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out.encode("latin-1")


def doc(req):
    return 200, pdf_bytes(3), "application/pdf"


def pdf_page(req):
    """The document page; a page change is POSTed to it, then opened by GET."""
    if req.method == "POST":
        return {"status": "ok"}
    return page("Document",
                {"type": "native", "props": {"cap": "files.pdf", "src": "/caps/doc.pdf", "title": "Stand-in document",
                                             "page": req.query.get("page", "1"),
                                             "page_action": "/caps/pdf?page={page}", "page_method": "post"}})


def fixes(home):
    f = os.path.join(home, "drive-fixes.jsonl")
    if not os.path.isfile(f):
        return []
    with open(f) as fh:
        return [json.loads(line) for line in fh]


def fix(req):
    """Stores one geo.track fix once per (sid, seq): "stored" the first time, then "duplicate"."""
    if req.method != "POST":
        return None
    sid, seq = req.fields.get("sid", ""), req.fields.get("seq", "")
    if not sid or not seq.isdigit():
        return 400, '{"status":"rejected"}', "application/json"
    with LOCK:
        status = "duplicate" if any(x["sid"] == sid and x["seq"] == seq for x in fixes(req.home)) else "stored"
        if status == "stored":
            with open(os.path.join(req.home, "drive-fixes.jsonl"), "a") as fh:
                fh.write(json.dumps(req.fields) + "\n")
    # Compact JSON: the app looks for "status":"stored" exactly.
    return 200, json.dumps({"status": status, "seq": int(seq)}, separators=(",", ":")), "application/json"


def drive(req):
    """geo.track's page for drive-1: p4 is the last seq stored for it, p5 the resume point
    "lat,lon,distance_m" of that fix, so a reopened page goes on where the stored fixes end."""
    sid = "drive-1"
    props = {"cap": "geo.track", "result": "/caps/drive/fix", "p1": sid, "p2": "/caps/drive/proof?sid=" + sid, "p3": "1"}
    mine = sorted((x for x in fixes(req.home) if x["sid"] == sid), key=lambda x: int(x["seq"]))
    if mine:
        last = mine[-1]
        props.update(p4=last["seq"], p5="%s,%s,%s" % (last["lat"], last["lon"], last["distance_m"]))
    return page("Drive", {"type": "native", "props": props})


def proof(req):
    sid = req.query.get("sid", "")
    mine = [x for x in fixes(req.home) if x["sid"] == sid]
    last = mine[-1]["distance_m"] if mine else "0"
    return page("Drive proof", text("%d fixes stored for %s" % (len(mine), sid)), text("Distance %s m" % last),
                item("Capabilities", "/caps"))


def print_page(req):
    """The passport sheet of the photo `file`; paper, photo, count, items, margin, gap and head
    come from the query when given."""
    props = {"cap": "print.sheet", "result": "/caps/print/result", "export": "/caps/print/export",
             "export_label": "Export the sheet"}
    props.update((k, v) for k, v in req.query.items() if k in ("file", "paper", "photo", "count", "items", "margin", "gap", "head"))
    return page("Passport photos", {"type": "native", "props": props})


def claim(req):
    """A claim link scanned by camera.qr, opened on this node by its path."""
    return page("Claim", text("Claim key " + req.query.get("k", "")), item("Home", "/home"))


ROUTES = {"/caps/doc.pdf": doc, "/caps/pdf": pdf_page, "/caps/drive": drive, "/caps/drive/fix": fix, "/caps/drive/proof": proof,
          "/caps/print": print_page,
          "/trust/claim": claim}
