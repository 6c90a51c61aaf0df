// Joins the page to the app's bridge, NativeGarage: each call that takes an id gets a fresh one and
// a promise that window.garageNativeResult(id, status, body) settles with {status, body}.
'use strict';
(function () {
    const pending = new Map();
    let counter = 0;

    function call(method, ...args) {
        const id = 'call-' + (++counter) + '-' + Date.now();
        return new Promise(resolve => {
            pending.set(id, resolve);
            NativeGarage[method](id, ...args);
        });
    }

    window.garageNativeResult = (id, status, text) => {
        const resolve = pending.get(id);
        if (!resolve) return;
        pending.delete(id);
        let body = {};
        try { body = text ? JSON.parse(text) : {}; } catch (error) { body = { error: 'The answer could not be read.' }; }
        resolve({ status, body });
    };

    window.garageNativeNotice = message => {
        const notice = document.getElementById('notice');
        notice.textContent = message;
        notice.hidden = !message;
    };

    // Back closes an open panel first; false lets the app handle it.
    window.garageBack = () => {
        const panel = document.querySelector('dialog[open]');
        if (!panel) return false;
        panel.close();
        return true;
    };

    window.garage = {
        request: (action, body) => call('request', action, body === undefined ? null : JSON.stringify(body)),
        pair: code => call('pair', code),
        google: code => call('google', code),
        invitation: () => call('invitation'),
        cloudStatus: () => call('cloudStatus'),
        forgetCloud: () => call('forgetCloud'),
        paired: () => NativeGarage.paired(),
        mode: () => NativeGarage.mode(),
        cloudExists: () => NativeGarage.cloudExists(),
        selectMode: mode => NativeGarage.selectMode(mode),
        disconnect: () => NativeGarage.disconnect(),
        save: (name, text, type) => NativeGarage.save(name, text, type),
        print: () => NativeGarage.print(),
    };
})();
