#!/usr/bin/env python3
"""Stand-in for a live stream's server (SHOUTcast-like), for the audio screens' live-stream tracks.

Streams a WAV sound file without end at http://127.0.0.1:8766/stream (the file's samples looped at their
own pace, behind a header that announces an open-ended stream) and serves the status page that a
SHOUTcast server keeps at /7.html:

    <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>

CURRENT is the number of listeners connected to /stream now, PEAK the most at once since start, UNIQUE the
number of distinct listener addresses, MAX the --max setting, BITRATE the file's in kbit/s, STATUS 1 while
the stream is up and TITLE the --title setting. Without --file a short tone is generated.

    python3 stubs/livestream.py [--port 8766] [--file stubs/files/song_a.wav] [--title "Kacer Radio"] [--max 32]
"""
import argparse
import io
import math
import struct
import threading
import time
import wave
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def tone():
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 8000)))
                               for i in range(8000)))
    buf.seek(0)
    return buf


class Station:
    def __init__(self, source, title, max_listeners):
        with wave.open(source, "rb") as w:
            self.channels, self.width, self.rate = w.getnchannels(), w.getsampwidth(), w.getframerate()
            self.samples = w.readframes(w.getnframes())
        self.title, self.max = title, max_listeners
        self.byte_rate = self.rate * self.channels * self.width
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.addresses = set()

    def header(self):
        # A data length of 0xFFFFFFFF - 36 tells players that the stream does not end.
        size = 0xFFFFFFFF - 36
        return (b"RIFF" + struct.pack("<I", size + 36) + b"WAVEfmt " +
                struct.pack("<IHHIIHH", 16, 1, self.channels, self.rate, self.byte_rate,
                            self.channels * self.width, self.width * 8) +
                b"data" + struct.pack("<I", size))

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def status(self):
        with self.lock:
            values = [self.current, 1, self.peak, self.max, len(self.addresses), self.byte_rate * 8 // 1000]
        return ",".join(str(v) for v in values) + "," + escape(self.title)


def handler(station):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == "/7.html":
                body = ('<html><meta http-equiv="Pragma" content="no-cache"></head><body>%s</body></html>'
                        % station.status()).encode("utf-8")
                self.send_response(200)
                self.send_header("Content-Type", "text/html; charset=utf-8")
                self.send_header("Content-Length", str(len(body)))
                self.end_headers()
                self.wfile.write(body)
            elif self.path == "/stream":
                self.send_response(200)
                self.send_header("Content-Type", "audio/x-wav")
                self.send_header("icy-name", station.title)
                self.end_headers()
                station.join(self.client_address[0])
                try:
                    self.wfile.write(station.header())
                    chunk = max(station.byte_rate // 10, 1)
                    position = 0
                    while True:
                        data = station.samples[position:position + chunk]
                        position = position + len(data) if position + len(data) < len(station.samples) else 0
                        self.wfile.write(data)
                        self.wfile.flush()
                        time.sleep(len(data) / station.byte_rate)
                except (BrokenPipeError, ConnectionResetError):
                    pass
                finally:
                    station.leave()
            else:
                self.send_error(404)

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--file")
    parser.add_argument("--title", default="Kacer Radio")
    parser.add_argument("--max", type=int, default=32)
    args = parser.parse_args()
    station = Station(args.file or tone(), args.title, args.max)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(station))
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
