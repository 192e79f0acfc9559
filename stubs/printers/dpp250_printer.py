#!/usr/bin/env python3
"""Stands in for a Datecs DPP-250 mobile (non-fiscal) printer on TCP, as the app's Dpp250 driver
speaks to it (printer types 4, 6 and 31, connection TCP).

The host writes blocks of 01 CMD LENhi LENlo DATA (at most 2044 data bytes each; command 02 sends
data to print) and waits for one reply block 81 STATUS LENhi LENlo; a bare 00 00 00 00 asks
whether the protocol is on. The printer answers every block, with status 04 (wrong command) for
a command it does not know, and prints the data: the text goes to a journal with the ESC, GS and
DC3 control sequences the driver's tags make (bold, alignment, line height, feed, lines, logo,
images) taken out, a barcode written as [barcode ...] and an image as [image].

Usage: dpp250_printer.py PORT [JOURNAL]
  PORT     TCP port on 127.0.0.1, 0 for any free one; the bound port is printed on stdout when ready.
  JOURNAL  file the printed text is appended to; stdout without it.
"""

import socketserver
import sys
import threading

SEND_DATA = 0x02
MAX_BLOCK = 2044
OK, WRONG_COMMAND = 0x00, 0x04

# Bytes of arguments after ESC, GS and DC3 commands; the image and barcode commands are read apart.
ESC_ARGS = {ord('!'): 1, ord('G'): 1, ord('I'): 1, ord('a'): 1, ord('2'): 0, ord('3'): 1, ord('J'): 1,
            ord('$'): 2, ord('@'): 0}
GS_ARGS = {ord('/'): 1, ord('h'): 1, ord('f'): 1}
DC3_ARGS = {ord('F'): 2, ord('+'): 0, ord('p'): 2, ord('-'): 0}


class Paper:
    """Turns the bytes sent to print into journal lines, across block boundaries."""

    def __init__(self, journal):
        self.journal = journal
        self.lock = threading.Lock()
        self.line = bytearray()
        self.pending = bytearray()

    def feed(self, data, last):
        with self.lock:
            self.pending += data
            used = self.parse(self.pending)
            del self.pending[:used]
            # a write shorter than a full block ends the job: print what is left of the line
            if last and self.line:
                self.newline()
            self.journal.flush()

    def newline(self):
        self.journal.write(self.line.decode('utf-8', 'replace') + '\n')
        self.line = bytearray()

    def parse(self, data):
        """Prints what it can; returns how many bytes were used (an unfinished sequence waits)."""
        i = 0
        while i < len(data):
            b = data[i]
            if b == 0x0A:
                self.newline()
                i += 1
            elif b in (0x1B, 0x1D, 0x13):
                n = self.sequence(data, i)
                if n is None:
                    return i
                i += n
            elif b < 0x20:
                i += 1
            else:
                self.line.append(b)
                i += 1
        return i

    def sequence(self, data, i):
        """Length of the control sequence at i, or None while it is incomplete."""
        if i + 1 >= len(data):
            return None
        lead, cmd = data[i], data[i + 1]
        if lead == 0x1B and cmd == ord('*'):
            if i + 2 >= len(data):
                return None
            if data[i + 2] == 0x18:        # vertical line: column, gap, length
                n = 6
            elif data[i + 2] == 0x21:      # 24-dot image band: width low, high, 3 bytes a column
                if i + 4 >= len(data):
                    return None
                n = 5 + 3 * (data[i + 3] + 256 * data[i + 4])
                if i + n > len(data):
                    return None
                if not self.line.endswith(b'[image]'):
                    self.line += b'[image]'
                return n
            else:
                n = 3
            return n if i + n <= len(data) else None
        if lead == 0x1D and cmd == ord('k'):   # barcode: type, length, digits
            if i + 3 >= len(data):
                return None
            n = 4 + data[i + 3]
            if i + n > len(data):
                return None
            self.line += b'[barcode ' + bytes(data[i + 4:i + n]) + b']'
            return n
        if lead == 0x1D and cmd == ord('*'):   # logo load: bytes a row, rows, the bits
            if i + 3 >= len(data):
                return None
            n = 4 + data[i + 2] * data[i + 3]
            return n if i + n <= len(data) else None
        table = {0x1B: ESC_ARGS, 0x1D: GS_ARGS, 0x13: DC3_ARGS}[lead]
        n = 2 + table.get(cmd, 0)
        return n if i + n <= len(data) else None


class Connection(socketserver.BaseRequestHandler):

    def read(self, count):
        data = b''
        while len(data) < count:
            chunk = self.request.recv(count - len(data))
            if not chunk:
                return None
            data += chunk
        return data

    def handle(self):
        paper = self.server.paper
        while True:
            head = self.read(4)
            if head is None:
                return
            if head == b'\x00\x00\x00\x00':
                self.request.sendall(bytes([0x81, OK, 0, 0]))
                continue
            if head[0] != 0x01:
                self.request.sendall(bytes([0x81, WRONG_COMMAND, 0, 0]))
                continue
            length = head[2] * 256 + head[3]
            data = self.read(length)
            if data is None:
                return
            if head[1] != SEND_DATA:
                self.request.sendall(bytes([0x81, WRONG_COMMAND, 0, 0]))
                continue
            paper.feed(data, length < MAX_BLOCK)
            self.request.sendall(bytes([0x81, OK, 0, 0]))


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    journal = open(sys.argv[2], 'a', encoding='utf-8') if len(sys.argv) == 3 else sys.stdout
    server = Server(('127.0.0.1', int(sys.argv[1])), Connection)
    server.paper = Paper(journal)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
