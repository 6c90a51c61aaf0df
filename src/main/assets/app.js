// The screen: pairing and Google connection, the mode, sign-in, and the jobs with their actions.
'use strict';
(function () {
    const app = document.getElementById('app');
    const STATUSES = ['Open', 'In progress', 'Waiting for parts', 'Ready', 'Done'];
    let revision = null;
    let jobs = [];
    let live = false, waiting = false;

    function el(tag, props = {}, ...children) {
        const node = Object.assign(document.createElement(tag), props);
        node.append(...children.filter(child => child !== null && child !== undefined));
        return node;
    }

    const notice = message => window.garageNativeNotice(message || '');

    // Shows the answer's error, if any; returns its body when the call worked.
    function checked(answer) {
        if (answer.status >= 200 && answer.status < 300 && !answer.body.error) return answer.body;
        notice(answer.body.error || 'Garage could not finish this action.');
        return null;
    }

    function form(label, fields, submit) {
        const node = el('form', {}, ...fields, el('button', { type: 'submit', textContent: label }));
        node.addEventListener('submit', async event => {
            event.preventDefault();
            node.querySelector('button[type=submit]').disabled = true;
            try { await submit(node); } finally { node.querySelector('button[type=submit]').disabled = false; }
        });
        return node;
    }

    function show(...sections) {
        app.replaceChildren(...sections.filter(Boolean));
    }

    // No mode yet: pair with the workshop computer, connect Google, or choose a connection made before.
    function setup() {
        const choices = el('section', {}, el('h2', { textContent: 'Connection' }));
        if (garage.paired()) choices.append(el('button', { textContent: 'Use the workshop computer', onclick: () => garage.selectMode('local') }));
        if (garage.cloudExists()) choices.append(' ', el('button', { textContent: 'Use Google sync', onclick: () => garage.selectMode('cloud') }));
        const pairing = el('input', { name: 'code', placeholder: 'FVG1:…', autocomplete: 'off', required: true });
        const invitation = el('input', { name: 'invitation', placeholder: 'FVG2.…', autocomplete: 'off', required: true });
        show(
            garage.paired() || garage.cloudExists() ? choices : null,
            el('section', {}, el('h2', { textContent: 'Pair with the workshop computer' }),
                el('p', { className: 'muted', textContent: 'Paste the pairing code from Settings on the garage computer.' }),
                form('Pair', [pairing], async () => {
                    if (checked(await garage.pair(pairing.value.trim()))) start();
                })),
            el('section', {}, el('h2', { textContent: 'Connect through Google' }),
                el('p', { className: 'muted', textContent: 'Paste the Google sync code, or open the invitation file.' }),
                el('button', { className: 'plain', type: 'button', textContent: 'Open invitation file', onclick: async () => {
                    const body = checked(await garage.invitation());
                    if (body) invitation.value = body.code;
                } }),
                form('Connect Google', [invitation], async () => {
                    if (checked(await garage.google(invitation.value.trim()))) start();
                })));
    }

    function login() {
        const pin = el('input', { type: 'password', inputMode: 'numeric', placeholder: 'PIN', required: true });
        show(el('section', {}, el('h2', { textContent: 'Sign in' }),
            form('Sign in', [pin], async () => {
                if (checked(await garage.request('login', { pin: pin.value }))) start();
            })),
            toolbar(false));
    }

    function csv(rows) {
        return rows.map(row => row.map(value => '"' + String(value ?? '').replace(/"/g, '""') + '"').join(',')).join('\r\n');
    }

    function toolbar(signedIn) {
        const cloud = garage.mode() === 'cloud';
        const bar = el('div', { className: 'toolbar' });
        const add = (label, action) => bar.append(el('button', { className: 'plain', textContent: label, onclick: action }));
        if (signedIn) {
            add('Export jobs', () => garage.save('garage-jobs.csv', csv([['Job', 'Customer', 'Phone', 'Vehicle', 'Status'],
                ...jobs.map(job => [job.id, job.customer, job.phone, job.vehicle, job.status])]), 'text/csv'));
            if (!cloud) add('Backup', async () => {
                const body = checked(await garage.request('backup', {}));
                if (body) garage.save('garage-backup.json', JSON.stringify(body, null, 2), 'application/json');
            });
            add('Print', () => garage.print());
        }
        if (cloud) add('Google sync', cloudPanel);
        else if (signedIn) add('Sign out', async () => { await garage.request('logout', {}); start(); });
        add('Switch connection', () => garage.selectMode(''));
        if (!cloud) add('Disconnect', () => garage.disconnect());
        return bar;
    }

    // The cloud connection: its status, sync, reviews, reconnect and forget.
    async function cloudPanel() {
        const status = checked(await garage.cloudStatus());
        if (!status) return;
        const dialog = el('dialog', {}, el('h2', { textContent: 'Google sync' }),
            el('p', { textContent: status.paired ? `${status.account} · ${status.pending} pending · last sync ${status.lastSync || 'never'}` : 'Not connected.' }),
            status.message ? el('p', { className: 'muted', textContent: status.message }) : null,
            ...(status.reviews || []).map(review => el('p', { textContent: `Not saved: “${review.original}” — ${review.message}` })));
        const add = (label, action) => dialog.append(el('button', { className: 'plain', textContent: label, onclick: async () => {
            await action();
            dialog.close();
        } }), ' ');
        add('Sync now', async () => checked(await garage.request('sync')));
        if ((status.reviews || []).length) add('Clear reviews', async () => checked(await garage.request('clear-reviews')));
        add('Reconnect Google', async () => checked(await garage.google('')));
        add('Forget this connection', async () => { if (checked(await garage.forgetCloud())) start(); });
        add('Close', () => {});
        dialog.addEventListener('close', () => dialog.remove());
        document.body.append(dialog);
        dialog.showModal();
    }

    function action(name, input) {
        return garage.request('action', { id: crypto.randomUUID(), action: name, input }).then(checked);
    }

    // Reads a picked image into a JPEG data URL, at most 1280 px on its longer side.
    function jpeg(file) {
        return new Promise((resolve, reject) => {
            const image = new Image();
            image.onload = () => {
                const scale = Math.min(1, 1280 / Math.max(image.width, image.height));
                const canvas = el('canvas', { width: Math.round(image.width * scale), height: Math.round(image.height * scale) });
                canvas.getContext('2d').drawImage(image, 0, 0, canvas.width, canvas.height);
                URL.revokeObjectURL(image.src);
                resolve(canvas.toDataURL('image/jpeg', 0.8));
            };
            image.onerror = () => reject(new Error('The photo could not be read.'));
            image.src = URL.createObjectURL(file);
        });
    }

    function card(job) {
        const done = () => refresh(true);
        const text = el('input', { placeholder: 'Note', required: true });
        const label = el('input', { placeholder: 'Inspection', required: true });
        const status = el('select', {}, ...STATUSES.concat(STATUSES.includes(job.status) ? [] : [job.status])
            .map(value => el('option', { value, textContent: value, selected: value === job.status })));
        const photo = el('input', { type: 'file', accept: 'image/*' });
        photo.addEventListener('change', async () => {
            if (!photo.files.length) return;
            try { if (await action('job.photo', { id: job.id, image: await jpeg(photo.files[0]) })) done(); }
            catch (error) { notice(error.message); }
            photo.value = '';
        });
        const digits = String(job.phone || '').replace(/\D/g, '');
        const message = `Hello ${job.customer || ''}, an update on your ${job.vehicle || 'vehicle'}: ${job.status}.`;
        return el('article', {},
            el('h2', { textContent: `${job.customer || 'Job'} · ${job.status}` }),
            el('p', { className: 'muted', textContent: job.vehicle || '' }),
            digits.length >= 8 && digits.length <= 15 ? el('a', { className: 'button',
                href: `https://wa.me/${digits}?text=${encodeURIComponent(message)}`, textContent: 'WhatsApp' }) : null,
            el('ul', {}, ...[...(job.notes || []), ...(job.inspections || [])].map(line => el('li', { textContent: line }))),
            el('div', { className: 'photos' }, ...(job.photos || []).map(id =>
                el('img', { src: `/api/photo/${job.id}/${id}`, alt: 'Job photo', loading: 'lazy' }))),
            form('Add note', [text], async () => { if (await action('job.note', { id: job.id, text: text.value })) done(); }),
            form('Add inspection', [label], async () => { if (await action('job.inspect', { id: job.id, label: label.value })) done(); }),
            form('Set status', [status], async () => { if (await action('job.status', { id: job.id, status: status.value })) done(); }),
            el('label', {}, 'Add photo ', photo));
    }

    async function refresh(force) {
        if (!force) {
            const body = checked(await garage.request('revision'));
            if (!body || body.revision === revision) return;
        }
        const state = checked(await garage.request('state'));
        if (!state) return;
        revision = state.revision;
        jobs = state.jobs || [];
        live = true;
        show(toolbar(true), ...(jobs.length ? jobs.map(card) : [el('p', { textContent: 'No jobs are assigned to you.' })]));
    }

    async function start() {
        notice('');
        live = waiting = false;
        const mode = garage.mode();
        if (!mode) return setup();
        const session = checked(await garage.request('session'));
        if (!session) return show(toolbar(false));
        if (!session.user) {
            if (mode === 'local') return login();
            waiting = true;
            return show(el('p', { textContent: 'Waiting for the workshop to confirm this phone.' }), toolbar(false));
        }
        refresh(true);
    }

    // Jobs refresh when the revision moves; a phone the workshop has not confirmed yet asks again.
    setInterval(() => { if (live) refresh(false); else if (waiting) start(); }, 5000);
    start();
})();
