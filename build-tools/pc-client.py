#!/usr/bin/env python3
"""A PC-side client of the app's PC link, to run in the start command's second namespace:
    ip netns exec PEER python3 build-tools/pc-client.py list | get DIR/FILE | triggers FILE | browse
list, get and triggers speak the TCP requests on port 10004 (get writes the file to stdout);
browse broadcasts on UDP 10003 and prints the app's reply. The app is at $VICANDO_APP
(192.168.231.1), the broadcast address is $VICANDO_BROADCAST (192.168.231.255)."""
import os, socket, struct, sys

APP = os.environ.get("VICANDO_APP", "192.168.231.1")
BROADCAST = os.environ.get("VICANDO_BROADCAST", "192.168.231.255")
MAGIC, ACK = 0x55771114, 0x50050014


def request(request_id, payload=None):
    s = socket.create_connection((APP, 10004), timeout=30)
    data = struct.pack(">II", MAGIC, request_id)
    if payload is not None:
        data += struct.pack(">I", len(payload)) + payload
    s.sendall(data)
    return s


def read(s, n):
    data = bytearray()
    while len(data) < n:
        chunk = s.recv(min(n - len(data), 1 << 20))
        if not chunk:
            sys.exit("connection closed by the app")
        data += chunk
    return bytes(data)


def read_int(s, fmt=">i"):
    return struct.unpack(fmt, read(s, struct.calcsize(fmt)))[0]


command = sys.argv[1]
if command == "list":
    s = request(8194)
    print(read(s, read_int(s)).decode())
    s.sendall(struct.pack(">I", ACK))
elif command == "get":
    s = request(8195, sys.argv[2].encode())
    read_int(s)
    length = read_int(s, ">q")
    while length > 0:
        chunk = read(s, min(length, 1 << 20))
        sys.stdout.buffer.write(chunk)
        length -= len(chunk)
    s.sendall(struct.pack(">I", ACK))
elif command == "triggers":
    s = request(4097, open(sys.argv[2], "rb").read())
    print("ACK" if read_int(s, ">I") == ACK else "NACK")
elif command == "browse":
    u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    u.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
    u.bind(("", 10003))
    u.settimeout(2)
    for attempt in range(15):
        u.sendto(b"vxBrowse", (BROADCAST, 10003))
        try:
            data = b""
            while not data.startswith(b"viCANdroid,"):  # skips our own broadcast
                data = u.recvfrom(1000)[0]
            print(data.decode())
            break
        except socket.timeout:
            pass
    else:
        sys.exit("no browse reply")
else:
    sys.exit(__doc__)
