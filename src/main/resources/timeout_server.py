"""Timeout server for the programs' timeout checks.

Run as: python timeout_server.py -p PORT -s SECONDS
Listens on loopback PORT and holds every connection SECONDS seconds without answering, then
closes them all and exits.
"""
import argparse
import socket
import time

parser = argparse.ArgumentParser()
parser.add_argument("-p", "--port", type=int, required=True)
parser.add_argument("-s", "--seconds", type=float, required=True)
args = parser.parse_args()

server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(("127.0.0.1", args.port))
server.listen(16)
end = time.time() + args.seconds
held = []
while time.time() < end:
    server.settimeout(max(end - time.time(), 0.01))
    try:
        held.append(server.accept()[0])
    except socket.timeout:
        pass
for connection in held:
    connection.close()
server.close()
print("Timeout server on port %d closed %d connections" % (args.port, len(held)))
