#!/usr/bin/env python3
"""Stand-in for YouTube's channel video feed, for the YouTube screen (YouTube284612).

Serves http://127.0.0.1:8767/feeds/videos.xml?channel_id=<id> as an Atom feed in the form of YouTube's channel
feeds, built on each request from a data file of the channel's videos (default: youtube_videos.json beside this
script; edit it to add or remove videos). Other paths and channel ids get 404.

    python3 stubs/youtube_feed.py [--port 8767] [--data stubs/youtube_videos.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr


def build_feed(channel):
    cid = channel["channel_id"]
    lines = ['<?xml version="1.0" encoding="UTF-8"?>',
             '<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" xmlns:media="http://search.yahoo.com/mrss/"'
             ' xmlns="http://www.w3.org/2005/Atom">',
             '<id>yt:channel:%s</id>' % escape(cid),
             '<yt:channelId>%s</yt:channelId>' % escape(cid),
             '<title>%s</title>' % escape(channel["title"]),
             '<author><name>%s</name></author>' % escape(channel["author"])]
    for video in channel["videos"]:
        vid = video["video_id"]
        watch = "https://www.youtube.com/watch?v=" + vid
        lines += ['<entry>',
                  '<id>yt:video:%s</id>' % escape(vid),
                  '<yt:videoId>%s</yt:videoId>' % escape(vid),
                  '<yt:channelId>%s</yt:channelId>' % escape(cid),
                  '<title>%s</title>' % escape(video["title"]),
                  '<link rel="alternate" href=%s/>' % quoteattr(watch),
                  '<author><name>%s</name></author>' % escape(channel["author"]),
                  '<published>%s</published>' % escape(video["published"]),
                  '<updated>%s</updated>' % escape(video.get("updated", video["published"])),
                  '<media:group>',
                  '<media:title>%s</media:title>' % escape(video["title"]),
                  '<media:content url=%s type="application/x-shockwave-flash" width="640" height="390"/>'
                  % quoteattr("https://www.youtube.com/v/" + vid),
                  '<media:thumbnail url=%s width="480" height="360"/>'
                  % quoteattr("https://i.ytimg.com/vi/%s/hqdefault.jpg" % vid),
                  '<media:description>%s</media:description>' % escape(video["description"]),
                  '</media:group>',
                  '</entry>']
    lines.append('</feed>')
    return "\n".join(lines).encode("utf-8")


def main():
    parser = argparse.ArgumentParser(description="YouTube channel feed stand-in")
    parser.add_argument("--port", type=int, default=8767)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "youtube_videos.json"))
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            with open(args.data, encoding="utf-8") as f:
                channel = json.load(f)
            if url.path != "/feeds/videos.xml" or parse_qs(url.query).get("channel_id") != [channel["channel_id"]]:
                self.send_error(404)
                return
            body = build_feed(channel)
            self.send_response(200)
            self.send_header("Content-Type", "text/xml; charset=UTF-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("YouTube feed stand-in on http://127.0.0.1:%d/feeds/videos.xml" % args.port)
    server.serve_forever()


if __name__ == "__main__":
    main()
