# Stand-in for the WordPress site's JSON API over the posts in a JSON file.
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit, parse_qsl

posts = json.load(open(sys.argv[2]))

class API(BaseHTTPRequestHandler):
	def do_GET(self):
		q = dict(parse_qsl(urlsplit(self.path).query))
		method, reply = q.get('json'), {'status': 'error'}
		if method == 'get_recent_posts':
			page = int(q.get('page', 1))
			reply = {'status': 'ok', 'pages': len(posts), 'posts': posts[page - 1:page]}
		elif method in ('get_post', 'get_page'):
			found = [p for p in posts if str(p['id']) == q.get('id')]
			if found:
				reply = {'status': 'ok', method[4:]: found[0]}
		self.send_response(200)
		self.end_headers()
		self.wfile.write(json.dumps(reply).encode())

HTTPServer(('127.0.0.1', int(sys.argv[1])), API).serve_forever()
