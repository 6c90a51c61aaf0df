// Stand-in for the Google Drive REST API, a server that cannot be had here: the three calls the
// app makes (file metadata, ?alt=media content, the media upload PATCH), on files held in memory.
// It answers 401 to a bearer token that the sign-in stand-in (stubs/identity) did not issue for
// the workshop's account, and 404 to an unknown file.
'use strict';
const crypto = require('crypto');

// The sign-in stand-in's token for an account: "stand-in." and the SHA-256 of its name in hex.
const token = account => 'stand-in.' + crypto.createHash('sha256').update(account).digest('hex');

module.exports = function drive(account, onUpload) {
    const files = new Map();
    const handle = (req, res, body, raw) => {
        const send = (status, value, type = 'application/json') => {
            const data = Buffer.from(typeof value === 'string' ? value : JSON.stringify(value));
            res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
            res.end(data);
        };
        if (req.headers.authorization !== 'Bearer ' + token(account))
            return send(401, { error: { code: 401, message: 'Invalid Credentials' } });
        const url = new URL(req.url, 'https://www.googleapis.com');
        const match = /^\/(upload\/)?drive\/v3\/files\/([A-Za-z0-9_-]+)$/.exec(url.pathname);
        const file = match && files.get(match[2]);
        if (!file) return send(404, { error: { code: 404, message: 'File not found.' } });
        if (req.method === 'GET' && !match[1] && url.searchParams.get('alt') === 'media')
            return send(200, file.content, file.mimeType);
        if (req.method === 'GET' && !match[1]) {
            const meta = file.meta(), fields = (url.searchParams.get('fields') || 'id').split(',');
            return send(200, Object.fromEntries(fields.filter(f => f in meta).map(f => [f, meta[f]])));
        }
        if (req.method === 'PATCH' && match[1] && url.searchParams.get('uploadType') === 'media') {
            file.write(raw.toString('utf8'));
            onUpload(file);
            return send(200, { id: file.id });
        }
        send(400, { error: { code: 400, message: 'Unsupported request.' } });
    };
    // Makes a file; write() replaces its content and moves its version on.
    const create = (appProperties, content) => {
        const file = {
            id: crypto.randomBytes(24).toString('base64url'), version: 1, mimeType: 'application/json',
            appProperties, content,
            meta() { return { id: this.id, version: String(this.version), mimeType: this.mimeType, appProperties }; },
            write(text) { this.content = text; this.version++; },
        };
        files.set(file.id, file);
        return file;
    };
    return { handle, create };
};
