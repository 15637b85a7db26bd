#!/usr/bin/env python3
"""Stand-in for the serial LCD panel with six keys (A-F) that the client drives through gnu.io.

It makes a pseudo-terminal, links it at PATH, and acts as the panel: it answers the model query
FE 30 FD with the panel's columns and rows in pixels and the version query FE 31 FD with two bytes,
applies FE 47 col row FD (the row's text follows) and FE 58 FD (clear), prints the panel's rows
after each change, and reports the logo and reset commands. Each of A-F typed on its input goes to
the program as one byte.

Usage: stubs/lcd_panel.py PATH [--model CW12832|CW1602|COLSxROWS] [--version MAJOR.MINOR]
"""
import argparse
import os
import pty
import select
import signal
import sys
import time
import tty

MODELS = {"CW12832": (128, 32, 4, 21), "CW1602": (16, 2, 2, 16)}
COMMANDS = {0x69: "show logo", 0x6A: "save logo", 0x6B: "reset logo", 0x56: "soft reset"}


class Panel:
    def __init__(self, model, version):
        if model in MODELS:
            self.px_cols, self.px_rows, self.rows, self.cols = MODELS[model]
        else:
            # an unknown panel: its pixel size is answered, its text grid is as wide as the widest
            self.px_cols, self.px_rows = (int(n) for n in model.lower().split("x"))
            self.rows, self.cols = 4, 21
        self.version = bytes(int(n) for n in version.split("."))
        self.clear()
        self.row = 0
        self.col = 0
        self.command = None
        self.changed = False

    def clear(self):
        self.lines = [[" "] * self.cols for _ in range(self.rows)]

    def feed(self, data):
        """Takes bytes from the program; returns the bytes to answer."""
        reply = b""
        for b in data:
            if self.command is not None:
                if b == 0xFD:
                    reply += self.run(self.command)
                    self.command = None
                else:
                    self.command.append(b)
            elif b == 0xFE:
                self.command = []
            elif self.row < self.rows and self.col < self.cols:
                self.lines[self.row][self.col] = chr(b)
                self.col += 1
                self.changed = True
        return reply

    def run(self, command):
        if command == [0x30]:
            return bytes([self.px_cols, self.px_rows])
        if command == [0x31]:
            return self.version
        if command == [0x58]:
            self.clear()
            self.changed = True
        elif len(command) == 3 and command[0] == 0x47:
            self.col, self.row = command[1], command[2]
        elif len(command) == 1 and command[0] in COMMANDS:
            print("[panel] " + COMMANDS[command[0]], flush=True)
        else:
            print("[panel] unknown command " + " ".join("%02X" % b for b in command), flush=True)
        return b""

    def show(self):
        border = "+" + "-" * self.cols + "+"
        print("\n".join([border] + ["|" + "".join(line) + "|" for line in self.lines] + [border]), flush=True)
        self.changed = False


def main():
    parser = argparse.ArgumentParser(description="LCD panel stand-in on a pseudo-terminal")
    parser.add_argument("path", help="where to link the panel's serial port")
    parser.add_argument("--model", default="CW12832", help="CW12832, CW1602 or COLSxROWS in pixels")
    parser.add_argument("--version", default="1.4", help="firmware version, two numbers")
    args = parser.parse_args()
    panel = Panel(args.model, args.version)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)
    print("[panel] %s on %s, type A-F and Enter for the keys" % (args.model, args.path), flush=True)
    inputs = [master, sys.stdin]
    try:
        while True:
            ready, _, _ = select.select(inputs, [], [], 0.1)
            if master in ready:
                reply = panel.feed(os.read(master, 1024))
                if reply:
                    os.write(master, reply)
            elif panel.changed:
                panel.show()
            if sys.stdin in ready:
                typed = os.read(sys.stdin.fileno(), 1024).decode(errors="replace")
                if not typed:
                    inputs.remove(sys.stdin)
                for key in typed.upper():
                    if key in "ABCDEF":
                        # the driver takes a key only when it arrives alone
                        os.write(master, key.encode())
                        time.sleep(0.3)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(args.path)


if __name__ == "__main__":
    main()
