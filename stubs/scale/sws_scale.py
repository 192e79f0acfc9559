#!/usr/bin/env python3
# Stand-in for an SWS scale on TCP/IP, the scale the app's SWS driver reads (scale/SWS.java,
# connection type 4, address "host:port" as the scale wizard stores it). The scale only talks: to
# every connected client it pushes one weight record every 150 ms, "\r" then 34 bytes, e.g.
#   ST,GS,+,NET  :001.250  TARE 0   kg
# with the weight in kg, 7 characters, at bytes 14..20 of the record.
#
# Usage: python3 sws_scale.py <port> [weight]
# Port 0 takes a free port; the port bound is printed on stdout once the scale listens. The weight
# (kg, default 0) changes when a new weight is written as a line on stdin.

import socket
import sys
import threading
import time

weight = 0.0


def record():
    value = weight
    return ('\rST,GS,%s,NET  :%07.3f  TARE 0   kg' % ('-' if value < 0 else '+', value)).encode('ascii')


def serve(conn):
    with conn:
        try:
            while True:
                conn.sendall(record())
                time.sleep(0.15)
        except OSError:
            pass


def read_weights():
    global weight
    for line in sys.stdin:
        if line.strip():
            weight = float(line)


def main():
    global weight
    port = int(sys.argv[1])
    if len(sys.argv) > 2:
        weight = float(sys.argv[2])
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', port))
    server.listen(5)
    print(server.getsockname()[1], flush=True)
    threading.Thread(target=read_weights, daemon=True).start()
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


if __name__ == '__main__':
    main()
