"""Calls in the engine stand-in.

Outgoing calls (/call/start), the page of a live call (/call/screen), a peer's ring
(/call/ring, answering the links a ring notice carries), and the links of a call:
/call/control (op=answer|decline|mute|speaker), /call/hangup, /call/close_all and
/call/reconcile; a ringing peer's /<peer>/answer, /<peer>/decline and /<peer>/hangup?id= (the
links the app builds for a ring notice) act as op=answer, op=decline and /call/hangup. Each action is recorded in <home>/engine-record.jsonl. The state files the
app reads live under <home>/zero.9.data: .calls/<id>/live ("me|<peer>", empty once ended),
<peer>/calls/<id>/{state,at,ring_deadline,kind,muted} and me/calls/<id>/output.
A live call has loopback UDP media ports: audio_in and video_in count what arrives (the app's
microphone and camera); a datagram to video_out subscribes its sender to the peer's video,
which here is the call's own video_in sent back (the stand-in's peer is an echo); audio_out
names the audio downlink, which the app pulls from the mesh. /call/media?id= reports the counts.
"""
import json, os, secrets, socket, sys, threading, time

from standin import HOME, page, text, item, record

CALLS, LOCK = {}, threading.Lock()
USER = "me"
DATA = os.path.join(HOME, "zero.9.data")


def put(rel, value):
    path = os.path.join(DATA, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(value)


class Call:
    def __init__(self, peer, kind, state):
        self.id, self.peer, self.kind, self.at = secrets.token_hex(6), peer, kind, int(time.time())
        self.ports, self.socks, self.subscribers = {}, {}, set()
        self.counts = {k: {"datagrams": 0, "bytes": 0} for k in ("audio_in", "audio_out", "video_in", "video_out")}
        self.frames = set()
        self.set_state(state)
        put(f"{peer}/calls/{self.id}/at", str(self.at))
        put(f"{peer}/calls/{self.id}/ring_deadline", str(self.at + 45))
        put(f"{peer}/calls/{self.id}/kind", kind)

    def set_state(self, state):
        self.state = state
        put(f"{self.peer}/calls/{self.id}/state", state)
        put(f".calls/{self.id}/live", f"{USER}|{self.peer}" if state == "active" else "")

    def open(self):
        put(f"{USER}/calls/{self.id}/output", "1" if self.kind == "video" else "0")
        for role in self.counts:
            s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            s.bind(("127.0.0.1", 0))
            self.socks[role], self.ports[role] = s, s.getsockname()[1]
            threading.Thread(target=self.serve, args=(role, s), daemon=True).start()
        # Active once its ports are open, so a page read meanwhile names all of them.
        self.set_state("active")

    def serve(self, role, s):
        while True:
            try:
                data, sender = s.recvfrom(65536)
            except OSError:
                return
            with LOCK:
                c = self.counts[role]
                c["datagrams"] += 1
                c["bytes"] += len(data)
                if role == "video_in" and len(data) >= 8:
                    self.frames.add(int.from_bytes(data[:4], "big"))
                    for to in list(self.subscribers):
                        self.socks["video_out"].sendto(data, to)
                        self.counts["video_out"].setdefault("sent", 0)
                        self.counts["video_out"]["sent"] += 1
                if role == "video_out":
                    self.subscribers.add(sender)

    def end(self, state="ended"):
        self.set_state(state)
        for s in self.socks.values():
            s.close()

    def links(self):
        q = f"to={self.peer}&id={self.id}"
        return {"ring": f"/call/screen?{q}&ring=1", "answer": f"/call/control?{q}&op=answer",
                "decline": f"/call/control?{q}&op=decline", "hangup": f"/call/hangup?{q}",
                "screen": f"/call/screen?{q}"}

    def scene(self):
        links, video = self.links(), self.kind == "video"
        if self.state == "ringing":
            return page("Call", text(f"{self.peer} is calling"), item("Answer", links["answer"]),
                        item("Decline", links["decline"]))
        if self.state != "active":
            return page("Call", text(f"Call with {self.peer}: {self.state}"), item("Home", "/home"))
        muted = read(f"{self.peer}/calls/{self.id}/muted") == "1"
        props = dict(id=self.id, peer=self.peer, kind=self.kind, leave=links["hangup"],
                     speaker=read(f"{USER}/calls/{self.id}/output"),
                     **{"return": links["screen"]}, **{k: str(v) for k, v in self.ports.items()})
        return page(f"Call with {self.peer}", text(("Video" if video else "Voice") + f" call with {self.peer}"),
                    {"type": "call", "props": props},
                    item("Unmute" if muted else "Mute", f"/call/control?to={self.peer}&op=mute&id={self.id}&on={0 if muted else 1}"),
                    item("Leave", links["hangup"]), item("Home", "/home"))


def read(rel):
    try:
        with open(os.path.join(DATA, rel)) as f:
            return f.read().strip()
    except OSError:
        return ""


def noted(req):
    record({"method": req.method, "path": req.path, "query": req.query, "at": time.time()})
    return CALLS.get(req.query.get("id", ""))


def start(req):
    noted(req)
    call = Call(req.query.get("to", "ana"), req.query.get("kind", "audio"), "active")
    call.open()
    CALLS[call.id] = call
    return call.scene()


def ring(req):
    noted(req)
    call = Call(req.query.get("from", "ana"), req.query.get("kind", "audio"), "ringing")
    CALLS[call.id] = call
    for op in ("answer", "decline", "hangup"):
        sys.modules["__main__"].ROUTES[f"/{call.peer}/{op}"] = by_peer
    return dict(id=call.id, peer=call.peer, **call.links())


def screen(req):
    call = noted(req)
    return call.scene() if call else page("Call", text("No such call"), item("Home", "/home"))


def control(req):
    call, op, on = noted(req), req.query.get("op", ""), req.query.get("on", "")
    if call is None:
        return 404, page("Call", text("No such call"))
    if op == "answer" and call.state == "ringing":
        clear(call)
        call.open()
    elif op == "decline" and call.state == "ringing":
        clear(call)
        call.end("declined")
    elif op == "mute":
        put(f"{call.peer}/calls/{call.id}/muted", "1" if on == "1" else "0")
    elif op == "speaker":
        put(f"{USER}/calls/{call.id}/output", "1" if on == "1" else "0")
    return call.scene()


def clear(call):
    """A ring that ends (answered, declined or hung up) has its notice cleared, in the feed
    NoticeWatcher tails."""
    if call.state == "ringing" and os.path.isfile(os.path.join(DATA, call.peer, "notices", call.id)):
        with open(os.path.join(DATA, ".notify", "cleared"), "a") as f:
            f.write(call.id + "\n")


def hangup(req):
    call = noted(req)
    if call and call.state in ("active", "ringing"):
        clear(call)
        call.end()
    return call.scene() if call else page("Call", text("No such call"))


def by_peer(req):
    """/<peer>/answer|decline|hangup?id=: the ring notice's links."""
    op = req.path.rsplit("/", 1)[1]
    if op == "hangup":
        return hangup(req)
    req.query["op"] = op
    return control(req)


def close_all(req):
    noted(req)
    before = int(req.query.get("before") or 1 << 62)
    live = [c for c in CALLS.values() if c.state == "active" and c.at < before]
    for c in live:
        c.end()
    return 200, str(len(live)), "text/plain"


def reconcile(req):
    noted(req)
    for c in CALLS.values():
        if c.state != "active":
            put(f".calls/{c.id}/live", "")
    return {"live": [c.id for c in CALLS.values() if c.state == "active"]}


def media(req):
    call = CALLS.get(req.query.get("id", ""))
    if call is None:
        return 404, "{}"
    with LOCK:
        return dict(state=call.state, ports=call.ports, frames=len(call.frames),
                    subscribers=len(call.subscribers), **json.loads(json.dumps(call.counts)))


ROUTES = {"/call/start": start, "/call/ring": ring, "/call/screen": screen, "/call/control": control,
          "/call/hangup": hangup, "/call/close_all": close_all, "/call/reconcile": reconcile, "/call/media": media}
