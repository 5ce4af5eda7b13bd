"""Stand-in engine endpoints of the background node: store maintenance and direct delivery,
notices (its stand-in for messages and calls arriving), the SMS number proof, the pinned-app
policy and app art, and the device command queue that ControlPoller polls. Each answers from what
this stand-in holds: the files under the home folder and what it was sent."""
import json, os, re, secrets, sys, time

from standin import HOME, page, text, record

DATA = os.path.join(HOME, "zero.9.data")
SCENES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "scenes")
QUEUE, HANDED, RESULTS, SEEN, SIMS, PROOFS, PINNED = [], [], [], {}, {}, set(), []


def params(req):
    return dict(req.query, **req.fields)


def write(path, body):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(body)


def read(path):
    try:
        with open(path) as f:
            return f.read()
    except OSError:
        return None


def maintenance(req):
    """GET /stores/maintenance: names the stores it holds; the run is recorded."""
    d = os.path.join(HOME, "zero.9.stores")
    stores = sorted(e for e in os.listdir(d) if not e.startswith(".")) if os.path.isdir(d) else []
    record({"method": "GET", "path": req.path, "stores": stores, "at": time.time()})
    return {"stores": stores}


def delivery_tick(req):
    """POST /thing/delivery_tick: delivers up to 8 outbox packets (moved to <audience>/delivered)
    and says whether more wait."""
    waiting = []
    for audience in ("contact", "group"):
        box = os.path.join(HOME, ".zero/state", audience, "outbox")
        names = sorted(os.listdir(box)) if os.path.isdir(box) else []
        waiting += [(audience, box, n) for n in names if n.endswith(".packet")]
    for audience, box, name in waiting[:8]:
        done = os.path.join(HOME, ".zero/state", audience, "delivered")
        os.makedirs(done, exist_ok=True)
        os.replace(os.path.join(box, name), os.path.join(done, name))
    return {"status": "complete", "schema": "zero.delivery.beat.v1",
            "attempted": min(len(waiting), 8), "pending": len(waiting) > 8}


def notice(req):
    """/notices/raise (GET or POST; `id`, `dataroot`, `source`, the notice's own fields and
    `presentation` as JSON): writes the notice record <dataroot>/notices/<id> and its line in
    .notify/log, which NoticeWatcher tails. kind=call also writes the ringing call
    <dataroot>/calls/<id> unless it is there (a /call/ring from <dataroot> with that id);
    kind=sms_retrieve holds a number-proof nonce in its presentation."""
    p = params(req)
    nid = p.pop("id", "") or secrets.token_hex(6)
    root = p.pop("dataroot", "") or "inbox"
    source = p.pop("source", "")
    p["presentation"] = json.loads(p.get("presentation") or "{}")
    now = int(time.time())
    call = os.path.join(DATA, root, "calls", nid)
    if p.get("kind") == "call" and not os.path.exists(os.path.join(call, "state")):
        for k, v in (("state", "ringing"), ("at", now), ("ring_deadline", now + 45),
                     ("kind", p.pop("call_kind", "audio"))):
            write(os.path.join(call, k), str(v))
    if p.get("kind") == "sms_retrieve":
        p["presentation"]["nonce"] = secrets.token_hex(4)
        PROOFS.add(p["presentation"]["nonce"])
    write(os.path.join(DATA, root, "notices", nid), json.dumps(p))
    os.makedirs(os.path.join(DATA, ".notify"), exist_ok=True)
    with open(os.path.join(DATA, ".notify", "log"), "a") as f:
        f.write(f"{root}|{nid}|{now}|{source}\n")
    return page("Notice", text(f"Notice {nid} raised in {root}"))


def numproof(req):
    """GET /trust/numproof_got?text=: verified when the SMS carries back a nonce held here."""
    sms = req.query.get("text", "")
    m = re.search(r"ZV (\w+)", sms)
    ok = bool(m) and m.group(1) in PROOFS
    if ok:
        PROOFS.discard(m.group(1))
    record({"method": "GET", "path": req.path, "text": sms, "ok": ok, "at": time.time()})
    return (200, "verified", "text/plain") if ok else (403, "unknown proof", "text/plain")


def pinned(req):
    """/apps/pinned: POST ids= holds the pinned app ids (200, empty); GET ?policy=1 sorts the
    held ids into apps (a scene of that name is held here) and unknown."""
    if req.method == "POST":
        PINNED[:] = req.fields.get("ids", "").split()
        return 200, "", "text/plain"
    apps = [i for i in PINNED if os.path.isfile(os.path.join(SCENES, i + ".json"))]
    return {"policy": "zero.apps.v1", "apps": " ".join(apps), "retired": "",
            "unknown": " ".join(i for i in PINNED if i not in apps)}


def appicon(req):
    """GET /brand/appicon?app=[&maskable=1]: an SVG tile with the initial of the title of an app
    held here (a scene); 404 for any other."""
    app = req.query.get("app", "")
    scene = read(os.path.join(SCENES, app + ".json")) if re.fullmatch(r"[A-Za-z0-9_-]{1,96}", app) else None
    if scene is None:
        return 404, "no such app", "text/plain"
    title = json.loads(scene).get("props", {}).get("title") or app
    corner = 0 if req.query.get("maskable") == "1" else 24
    return 200, ('<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 108 108">'
                 f'<rect width="108" height="108" rx="{corner}" fill="#1B5E20"/>'
                 f'<text x="54" y="70" font-size="48" text-anchor="middle" fill="#FFFFFF">{title[:1]}</text>'
                 '</svg>'), "image/svg+xml"


def results_of(cmd):
    """The files (relative to zero.9.data) where a command's results land."""
    cap, cid = cmd.get("cap", ""), cmd.get("id", "")
    if cap == "sms.send":
        return [cmd.get("receipt") or f"bazaar/sms_out/{cid}.json"]
    if cap == "sms.receive":
        return [cmd.get("sink", "")]
    if cap in ("sim.start", "sim.end") and cid in SIMS:
        return [f"{SIMS[cid]}/sim_calls/{cid}/native.json"]
    return ["../.zero/state/sim_telecom.json"] if cap == "sim.observe" else []


def collect():
    """Records each result file of a handed-out command whenever it changes."""
    for cmd in list(HANDED):
        for rel in results_of(cmd):
            body = read(os.path.normpath(os.path.join(DATA, rel)))
            if body is not None and SEEN.get(rel) != body:
                SEEN[rel] = body
                entry = {"result": cmd.get("cap", ""), "id": cmd.get("id", ""), "file": rel,
                         "body": body, "at": time.time()}
                RESULTS.append((cmd, entry))
                record(entry)


def queue(req):
    """/device/queue: queues the command its parameters spell (`cap` and that command's fields).
    A POST answers at once; a GET (a page) waits up to 6 s for ControlPoller to take it and for
    its results, and shows them. sim.start opens the spec's /<object>/sim_signal endpoint."""
    cmd = params(req)
    if cmd.get("cap") == "sim.start":
        spec = json.loads(read(os.path.join(DATA, cmd.get("spec", ""))) or "{}")
        SIMS[cmd.get("id", "")] = spec.get("object", "")
        sys.modules["__main__"].ROUTES[f"/{spec.get('object', '')}/sim_signal"] = sim_signal
    QUEUE.append(cmd)
    if req.method == "POST":
        return {"queued": len(QUEUE)}
    deadline = time.time() + 6
    while time.time() < deadline and not any(c is cmd for c, _ in RESULTS):
        time.sleep(0.2)
        collect()
    taken = any(c is cmd for c in HANDED)
    return page("Command", text(f"{cmd.get('cap', '')} {cmd.get('id', '')}: " + ("taken" if taken else "waiting")),
                *[text(f"{e['file']}: {e['body'].strip()}") for c, e in RESULTS if c is cmd])


def commands(req):
    """GET /device/commands (ControlPoller): hands out the next queued command, or 204."""
    collect()
    if not QUEUE:
        return 204, "", "text/plain"
    HANDED.append(QUEUE[0])
    return QUEUE.pop(0)


def sim_signal(req):
    """POST /<object>/sim_signal?id=&op=: the AI endpoint's state for SimConference: ready once
    the session's receipt says the PIN was sent, ended after op=end."""
    collect()
    if req.query.get("op") == "end":
        return {"state": "ended"}
    obj, cid = req.path.split("/")[1], req.query.get("id", "")
    receipt = json.loads(read(os.path.join(DATA, obj, "sim_calls", cid, "native.json")) or "{}")
    return {"state": "ready" if receipt.get("pin_sent") else "waiting"}


ROUTES = {
    "/stores/maintenance": maintenance,
    "/thing/delivery_tick": delivery_tick,
    "/notices/raise": notice,
    "/trust/numproof_got": numproof,
    "/apps/pinned": pinned,
    "/brand/appicon": appicon,
    "/device/queue": queue,
    "/device/commands": commands,
}
