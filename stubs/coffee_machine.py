# Stand-in for the coffee machine's main control board and thermoblock on the serial line:
# serves their frames on a pseudo-terminal, reached through a symbolic link.
# Usage: python3 stubs/coffee_machine.py LINK [MAIN_ID [THERMO_ID]]
import os
import pty
import sys
import tty

link = sys.argv[1]
main_id = sys.argv[2] if len(sys.argv) > 2 else "MAIN CONTROL"
thermo_id = sys.argv[3] if len(sys.argv) > 3 else "100"
state = {"on": False, "temp": None}


def data(payload):
    body = bytes([len(payload) + 2]) + bytes(payload)
    return b"\x55" + body + bytes([sum(body) & 0xFF])


def answer(src, dst, payload):
    if (src, dst) == (0x01, 0x01):
        return data(b"")
    if (src, dst) == (0x03, 0x01):
        return data(main_id.ljust(20).encode())
    if (src, dst) == (0x25, 0x05):
        return data(thermo_id[:3].encode())
    if (src, dst) == (0x25, 0x02) and len(payload) == 1:
        state["temp"] = payload[0]
        return b"\x55\x01"
    if (src, dst) in ((0x25, 0x03), (0x25, 0x04)):
        state["on"] = dst == 0x03
        return b"\x55\x01"
    if (src, dst) == (0x25, 0x01):
        valid = state["on"] and state["temp"] is not None
        return data([state["temp"] if valid else 0xFF])
    return b"\x55\xff"


master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print("coffee machine stand-in ready on " + link, flush=True)

buf = b""
while True:
    buf += os.read(master, 256)
    while buf:
        if buf[0] != 0x55:
            buf = buf[1:]
            continue
        if len(buf) < 4 or len(buf) < buf[3] + 4:
            break
        frame, buf = buf[:buf[3] + 4], buf[buf[3] + 4:]
        if sum(frame[1:-1]) & 0xFF != frame[-1]:
            os.write(master, b"\x55\xff")
        else:
            os.write(master, answer(frame[1], frame[2], frame[4:-1]))
