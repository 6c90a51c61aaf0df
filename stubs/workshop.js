// Stand-in for the workshop computer's program, a host that is not in this repository: in memory,
// with a few jobs made at its start. It serves the phone's API over HTTPS with a self-signed
// certificate made when it starts, and writes its pairing code to <dir>/pairing.txt.
// Usage: node stubs/workshop.js <dir> <address>   (PIN: GARAGE_PIN, default 1234)
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { execFileSync } = require('child_process');

const [dir, address] = process.argv.slice(2);
const PORT = 8443;
const PIN = process.env.GARAGE_PIN || '1234';
const user = { name: 'Alex', role: 'Technician' };
const sessions = new Set();
const photos = new Map();
let revision = 1;
const jobs = [
    ['Dana Fox', '+44 7700 900123', 'Ford Fiesta, brakes squeal'],
    ['Lee Park', '', 'VW Golf, annual service'],
    ['Ruth Diaz', '07700 900456', 'Toyota Yaris, check engine light'],
].map(([customer, phone, vehicle]) => ({
    id: crypto.randomUUID(), status: 'Open', customer, phone, vehicle, notes: [], inspections: [], photos: [],
}));

// A certificate for the given name or address, made with openssl; returns { key, cert }.
function certificate(name, san) {
    const key = path.join(dir, name + '.key'), cert = path.join(dir, name + '.pem');
    execFileSync('openssl', ['req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1',
        '-nodes', '-days', '30', '-subj', '/CN=' + name, '-addext', 'subjectAltName=' + san,
        '-keyout', key, '-out', cert], { stdio: 'ignore' });
    return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

function job(id) {
    const found = jobs.find(j => j.id === id);
    if (!found) throw new Error('This job does not exist.');
    return found;
}

function text(input, name) {
    const value = input[name];
    if (typeof value !== 'string' || !value.trim()) throw new Error('The ' + name + ' is missing.');
    return value.trim();
}

// Applies one phone action to its job; throws with a message for the phone.
function apply(action, input) {
    if (!input || typeof input !== 'object') throw new Error('The action has no input.');
    const target = job(input.id);
    switch (action) {
        case 'job.note': target.notes.push(text(input, 'text')); break;
        case 'job.inspect': target.inspections.push(text(input, 'label')); break;
        case 'job.photo': {
            const match = /^data:image\/jpeg;base64,([A-Za-z0-9+/=]+)$/.exec(input.image || '');
            const bytes = match && Buffer.from(match[1], 'base64');
            if (!bytes || bytes[0] !== 0xff || bytes[1] !== 0xd8) throw new Error('The photo must be a JPEG image.');
            const id = crypto.randomUUID();
            photos.set(target.id + '/' + id, bytes);
            target.photos.push(id);
            break;
        }
        case 'job.status': target.status = text(input, 'status'); break;
        default: throw new Error('Unknown action.');
    }
    revision++;
}

function reply(res, status, body, headers = {}) {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': Buffer.isBuffer(body) ? 'image/jpeg' : 'application/json',
        'Content-Length': data.length, ...headers });
    res.end(data);
}

function signedIn(req) {
    const match = /(?:^|;\s*)fvGarage=([a-f0-9]{64})/.exec(req.headers.cookie || '');
    return match && sessions.has(match[1]) ? match[1] : null;
}

function handle(req, res, body) {
    const session = signedIn(req);
    const route = req.method + ' ' + req.url;
    if (route === 'GET /api/session') return reply(res, 200, { setup: true, mobile: true, user: session ? user : null });
    if (route === 'POST /api/login') {
        if (body.pin !== PIN) return reply(res, 401, { error: 'Wrong PIN.' });
        const token = crypto.randomBytes(32).toString('hex');
        sessions.add(token);
        return reply(res, 200, { user }, { 'Set-Cookie': 'fvGarage=' + token + '; HttpOnly; Secure; SameSite=Strict' });
    }
    if (route === 'POST /api/logout') { sessions.delete(session); return reply(res, 200, {}); }
    if (!session) return reply(res, 401, { error: 'Sign in with your PIN.' });
    if (route === 'GET /api/state') return reply(res, 200, { user, revision, jobs });
    if (route === 'GET /api/revision') return reply(res, 200, { revision });
    if (route === 'POST /api/action') {
        try { apply(body.action, body.input); } catch (error) { return reply(res, 400, { error: error.message }); }
        return reply(res, 200, { ok: true, id: body.id, revision });
    }
    if (route === 'POST /api/backup') return reply(res, 200, { exported: new Date().toISOString(), revision, jobs });
    const photo = /^GET \/api\/photo\/([a-f0-9-]{36}\/[a-f0-9-]{36})$/.exec(route);
    if (photo && photos.has(photo[1])) return reply(res, 200, photos.get(photo[1]));
    reply(res, 404, { error: 'Not found.' });
}

// Reads a JSON body (an empty one is {}) and hands the request on; bad JSON answers 400.
function serve(handler) {
    return (req, res) => {
        const chunks = [];
        req.on('data', chunk => chunks.push(chunk));
        req.on('end', () => {
            const raw = Buffer.concat(chunks);
            let body = {};
            try { if (raw.length && !req.url.startsWith('/upload/')) body = JSON.parse(raw); }
            catch (error) { return reply(res, 400, { error: 'The request is not JSON.' }); }
            handler(req, res, body, raw);
        });
    };
}

const local = certificate('workshop', 'IP:' + address);
https.createServer(local, serve(handle)).listen(PORT, address, () => {
    const pin = new crypto.X509Certificate(local.cert).fingerprint256.replace(/:/g, '').toLowerCase();
    fs.writeFileSync(path.join(dir, 'pairing.txt'), `FVG1:${address}:${PORT}:${pin}\n`);
});
