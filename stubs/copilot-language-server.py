#!/usr/bin/env python3
# A stand-in for Copilot's language server, for local runs and tests.
# There is no GitHub service behind it: sign-in is a pretend device flow kept in memory, and
# suggestions are computed from the open document's own text by a simple rule.
#
# Speaks LSP (Content-Length framed JSON-RPC 2.0) over standard input and output; logs to stderr.
# Usage: copilot-language-server.py [--stdio]
# The signed-in user is $COPILOT_STUB_USER, else $USER, else "developer".

import json
import os
import random
import string
import sys
import uuid

NOT_SIGNED_IN = -32001
METHOD_NOT_FOUND = -32601
INTERNAL_ERROR = -32603

user = None  # the signed-in user, None while signed out
pending_flow = False  # a device flow begun by signIn and not yet finished
documents = {}  # uri -> text
focused_uri = None
counts = {"shown": 0, "partial": 0, "accepted": 0}
shutdown_requested = False


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def log(text):
    print("copilot stand-in: " + text, file=sys.stderr, flush=True)


def read_message():
    length = None
    while True:
        line = sys.stdin.buffer.readline()
        if not line:
            return None
        line = line.strip()
        if not line:
            break
        name, _, value = line.decode("ascii").partition(":")
        if name.strip().lower() == "content-length":
            length = int(value.strip())
    return json.loads(sys.stdin.buffer.read(length).decode("utf-8"))


def send(message):
    message["jsonrpc"] = "2.0"
    body = json.dumps(message).encode("utf-8")
    sys.stdout.buffer.write(b"Content-Length: %d\r\n\r\n" % len(body) + body)
    sys.stdout.buffer.flush()


def notify(method, params):
    send({"method": method, "params": params})


def login_name():
    return os.environ.get("COPILOT_STUB_USER") or os.environ.get("USER") or "developer"


def offset_at(text, line, character):
    """The offset of an LSP position in text, clamped to the line's end."""
    start = 0
    for _ in range(line):
        newline = text.find("\n", start)
        if newline < 0:
            return len(text)
        start = newline + 1
    end = text.find("\n", start)
    if end < 0:
        end = len(text)
    return min(start + character, end)


def apply_change(text, change):
    if "range" not in change or change["range"] is None:
        return change["text"]
    r = change["range"]
    start = offset_at(text, r["start"]["line"], r["start"]["character"])
    end = offset_at(text, r["end"]["line"], r["end"]["character"])
    return text[:start] + change["text"] + text[end:]


def suggest(text, line, character, tab_size, insert_spaces):
    """The text to insert at the position, or None."""
    lines = [l.rstrip("\r") for l in text.split("\n")]
    if line >= len(lines):
        return None
    before = lines[line][:character]
    typed = before.lstrip()
    # Repeat the rest of the most recent earlier line that starts the same way.
    if typed:
        for earlier in reversed(lines[:line]):
            earlier = earlier.strip()
            if earlier.startswith(typed) and len(earlier) > len(typed):
                return earlier[len(typed):]
    # After a block opener, a new line one level deeper.
    indent = before[: len(before) - len(typed)]
    step = " " * tab_size if insert_spaces else "\t"
    if before.rstrip().endswith(":"):
        return "\n" + indent + step + "pass"
    if before.rstrip().endswith("{"):
        return "\n" + indent + step + "\n" + indent + "}"
    return None


def sign_in_status():
    if user is None:
        return {"status": "NotSignedIn"}
    return {"status": "OK", "user": user}


def handle_request(method, params):
    """Returns (result, notifications to send after the reply)."""
    global user, pending_flow, shutdown_requested
    if method == "initialize":
        return {
            "capabilities": {
                "textDocumentSync": {"openClose": True, "change": 2},
                "inlineCompletionProvider": True,
                "executeCommandProvider": {
                    "commands": ["github.copilot.finishDeviceFlow", "github.copilot.didAcceptCompletionItem"]
                },
            },
            "serverInfo": {"name": "copilot-language-server stand-in"},
        }, []
    if method == "shutdown":
        shutdown_requested = True
        return None, []
    if method == "checkStatus":
        return sign_in_status(), []
    if method == "signIn":
        if user is not None:
            return {"status": "AlreadySignedIn", "user": user}, []
        pending_flow = True
        letters = string.ascii_uppercase
        code = "".join(random.choice(letters) for _ in range(4)) + "-" + "".join(random.choice(letters) for _ in range(4))
        log("device flow begun, code " + code)
        return {
            "status": "PromptUserDeviceFlow",
            "userCode": code,
            "verificationUri": "https://github.com/login/device",
            "command": {"title": "Finish", "command": "github.copilot.finishDeviceFlow", "arguments": []},
        }, []
    if method == "signOut":
        user = None
        pending_flow = False
        log("signed out")
        status = {"kind": "Error", "busy": False, "message": "You are not signed into GitHub."}
        return {"status": "NotSignedIn"}, [("didChangeStatus", status)]
    if method == "workspace/executeCommand":
        command = params.get("command")
        if command == "github.copilot.finishDeviceFlow":
            if not pending_flow:
                raise RpcError(INTERNAL_ERROR, "No sign-in is in progress.")
            pending_flow = False
            user = login_name()
            log("signed in as " + user)
            status = {"kind": "Normal", "busy": False, "message": ""}
            return sign_in_status(), [("didChangeStatus", status)]
        if command == "github.copilot.didAcceptCompletionItem":
            counts["accepted"] += 1
            log("accepted %s, counts %s" % (params.get("arguments"), counts))
            return None, []
        raise RpcError(METHOD_NOT_FOUND, "Unknown command: %s" % command)
    if method == "textDocument/inlineCompletion":
        if user is None:
            raise RpcError(NOT_SIGNED_IN, "Not signed in")
        text = documents.get(params["textDocument"]["uri"])
        position = params["position"]
        options = params.get("formattingOptions") or {}
        insert = None
        if text is not None:
            insert = suggest(
                text,
                position["line"],
                position["character"],
                options.get("tabSize", 4),
                options.get("insertSpaces", True),
            )
        if insert is None:
            return {"items": []}, []
        item = {
            "insertText": insert,
            "range": {"start": position, "end": position},
            "command": {
                "title": "Accept",
                "command": "github.copilot.didAcceptCompletionItem",
                "arguments": [str(uuid.uuid4())],
            },
        }
        return {"items": [item]}, []
    raise RpcError(METHOD_NOT_FOUND, "Unknown method: %s" % method)


def handle_notification(method, params):
    global focused_uri
    if method == "exit":
        sys.exit(0 if shutdown_requested else 1)
    if method == "textDocument/didOpen":
        doc = params["textDocument"]
        documents[doc["uri"]] = doc["text"]
    elif method == "textDocument/didChange":
        uri = params["textDocument"]["uri"]
        text = documents.get(uri, "")
        for change in params["contentChanges"]:
            text = apply_change(text, change)
        documents[uri] = text
    elif method == "textDocument/didClose":
        documents.pop(params["textDocument"]["uri"], None)
    elif method == "textDocument/didFocus":
        focused_uri = params["textDocument"]["uri"]
    elif method == "textDocument/didShowCompletion":
        counts["shown"] += 1
        log("shown, counts %s" % counts)
    elif method == "textDocument/didPartiallyAcceptCompletion":
        counts["partial"] += 1
        log("partly accepted (%s characters), counts %s" % (params.get("acceptedLength"), counts))
    # initialized, workspace/didChangeConfiguration and any other notification need nothing.


def main():
    log("started")
    while True:
        message = read_message()
        if message is None:
            log("input closed")
            return
        method = message.get("method")
        if method is None:
            continue  # a response to something this server never asks
        params = message.get("params") or {}
        if "id" not in message:
            handle_notification(method, params)
            continue
        try:
            result, notifications = handle_request(method, params)
            send({"id": message["id"], "result": result})
            for name, value in notifications:
                notify(name, value)
        except RpcError as e:
            send({"id": message["id"], "error": {"code": e.code, "message": e.message}})
        except Exception as e:
            log("%s failed: %r" % (method, e))
            send({"id": message["id"], "error": {"code": INTERNAL_ERROR, "message": str(e)}})


if __name__ == "__main__":
    main()
