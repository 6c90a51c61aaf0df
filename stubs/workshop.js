// Stand-in for the workshop computer's program, a host that is not in this repository: in memory,
// with a few jobs made at its start. It serves the phone's API over HTTPS with a self-signed
// certificate made when it starts, and writes its pairing code to <dir>/pairing.txt. Its Google
// Drive side syncs with phones through the Drive stand-in (stubs/drive.js), which it serves as
// www.googleapis.com on port 443: it makes an inbox and a snapshot file for each of two
// invitations, written one per line to <dir>/invitations.txt.
// Usage: node stubs/workshop.js <dir> <address>
// Settings: GARAGE_PIN (default 1234), GARAGE_GOOGLE_ACCOUNT (default workshop@example.com).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { execFileSync } = require('child_process');
const drive = require('./drive');

const [dir, address] = process.argv.slice(2);
const PORT = 8443;
const PIN = process.env.GARAGE_PIN || '1234';
const ACCOUNT = process.env.GARAGE_GOOGLE_ACCOUNT || 'workshop@example.com';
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
            try { if (raw.length) body = JSON.parse(raw); }
            catch (error) { return reply(res, 400, { error: 'The request is not JSON.' }); }
            handler(req, res, body, raw);
        });
    };
}

// The sync channel's context: the HMAC input of its per-role key and the GCM AAD, as the phone
// derives them (CloudWire).
function context(channel, role) {
    return Buffer.from('CYRATOR Garage Drive v1\n' + channel.id + '\n' + role);
}

function cipherKey(channel, role) {
    return crypto.createHmac('sha256', Buffer.from(channel.key, 'base64url')).update(context(channel, role)).digest();
}

function seal(channel, role, payload) {
    const iv = crypto.randomBytes(12);
    const cipher = crypto.createCipheriv('aes-256-gcm', cipherKey(channel, role), iv).setAAD(context(channel, role));
    const data = Buffer.concat([cipher.update(JSON.stringify(payload)), cipher.final(), cipher.getAuthTag()]);
    return JSON.stringify({ v: 1, iv: iv.toString('base64url'), data: data.toString('base64url') });
}

function unseal(channel, role, text) {
    const envelope = JSON.parse(text);
    const iv = Buffer.from(envelope.iv, 'base64url'), data = Buffer.from(envelope.data, 'base64url');
    if (envelope.v !== 1 || iv.length !== 12) throw new Error('The envelope is invalid.');
    const decipher = crypto.createDecipheriv('aes-256-gcm', cipherKey(channel, role), iv).setAAD(context(channel, role));
    decipher.setAuthTag(data.subarray(data.length - 16));
    return JSON.parse(Buffer.concat([decipher.update(data.subarray(0, data.length - 16)), decipher.final()]));
}

function projection() {
    return {
        user, jobs, photos: [...photos].map(([key, bytes]) => ({
            job: key.split('/')[0], id: key.split('/')[1], image: 'data:image/jpeg;base64,' + bytes.toString('base64'),
        })),
    };
}

// A phone wrote the inbox: the first nonce binds the channel; commands newer than the last one
// applied change the jobs, each with a receipt; then a new sealed snapshot answers.
function synced(channel) {
    let envelope;
    try { envelope = unseal(channel, 'inbox', channel.inbox.content); } catch (error) { return; }
    if (!channel.nonce) channel.nonce = envelope.nonce;
    if (envelope.nonce !== channel.nonce) return;
    for (const command of envelope.commands) {
        if (command.seq <= channel.applied) continue;
        const receipt = { id: command.id, ok: true, message: '' };
        try {
            if (command.action === 'job.status' && job(command.input.id).status !== command.expectedStatus)
                throw new Error('The job status changed at the workshop.');
            apply(command.action, command.input);
        } catch (error) {
            Object.assign(receipt, { ok: false, message: error.message });
        }
        channel.receipts = [...channel.receipts, receipt].slice(-50);
        channel.applied = command.seq;
    }
    channel.snapshot.write(seal(channel, 'snapshot', {
        v: 1, nonce: channel.nonce, seq: channel.applied, receipts: channel.receipts, projection: projection(),
    }));
}

const files = drive(ACCOUNT, file => channels.filter(c => c.inbox === file).forEach(synced));
const channels = [1, 2].map(() => {
    const channel = { id: crypto.randomUUID(), key: crypto.randomBytes(32).toString('base64url'), nonce: '', applied: 0, receipts: [] };
    const properties = kind => ({ product: 'cyrator-garage', channel: channel.id, kind });
    channel.inbox = files.create(properties('inbox'), '');
    channel.snapshot = files.create(properties('snapshot'), seal(channel, 'snapshot', { v: 1, nonce: '' }));
    return channel;
});

const local = certificate('workshop', 'IP:' + address);
const google = certificate('drive', 'DNS:www.googleapis.com');
let listening = 0;
const started = () => {
    if (++listening < 2) return;
    const pin = new crypto.X509Certificate(local.cert).fingerprint256.replace(/:/g, '').toLowerCase();
    fs.writeFileSync(path.join(dir, 'invitations.txt'), channels.map(c => 'FVG2.' + Buffer.from(JSON.stringify(
        { id: c.id, key: c.key, inbox: c.inbox.id, snapshot: c.snapshot.id })).toString('base64url') + '\n').join(''));
    fs.writeFileSync(path.join(dir, 'pairing.txt'), `FVG1:${address}:${PORT}:${pin}\n`);
};
https.createServer(local, serve(handle)).listen(PORT, address, started);
https.createServer(google, serve(files.handle)).listen(443, address, started);
