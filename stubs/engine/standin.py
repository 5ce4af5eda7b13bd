"""Shared pieces of the engine stand-in (see libzeroengine.so): its arguments, the record of
what it received, the node identity and scene builders for routes_*.py."""
import json, os, secrets, sys, threading

import ed25519


def arg(name, default=""):
    a = sys.argv
    return a[a.index(name) + 1] if name in a and a.index(name) + 1 < len(a) else default


PORT = int(arg("--port", "8080"))
HOME = arg("--home", os.getcwd())
DOOR = arg("--door", "mobile")
LOCK = threading.Lock()


def keys_dir():
    """The identity folder, chosen as Mesh.keysDir does."""
    vault, stock = os.path.join(HOME, ".zero/vault/node"), os.path.join(HOME, ".zero/keys")
    if any(os.path.isfile(os.path.join(vault, f)) for f in ("id.key", "public.key")):
        return vault
    if os.path.isdir(stock) or not os.path.isdir(vault):
        return stock
    return vault


def identity():
    """The node's public key (hex); the key pair is made when missing."""
    d = keys_dir()
    sk, pk = os.path.join(d, "id.key"), os.path.join(d, "public.key")
    if not os.path.isfile(sk):
        os.makedirs(d, exist_ok=True)
        seed = secrets.token_bytes(32)
        with open(sk, "w") as f:
            f.write(seed.hex())
        with open(pk, "w") as f:
            f.write(ed25519.public_key(seed).hex())
    with open(pk) as f:
        return f.read().strip()


def record(entry):
    with LOCK, open(os.path.join(HOME, "engine-record.jsonl"), "a") as f:
        f.write(json.dumps(entry) + "\n")


def page(title, *children, **props):
    """A scene: a page whose children are the given nodes."""
    return {"type": "page", "props": dict(title=title, **props), "children": list(children)}


def text(t):
    return {"type": "text", "props": {"text": t}}


def item(title, action, **props):
    return {"type": "item", "props": dict(title=title, action=action, **props)}
