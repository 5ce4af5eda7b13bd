"""Stand-in engine: files it hands out as downloads (see libzeroengine.so)."""


def notes_export(req):
    body = "Shopping list: milk, bread, apples\n"
    return 200, body, "text/plain", [("Content-Disposition", 'attachment; filename="notes.txt"')]


ROUTES = {"/notes/export": notes_export}
