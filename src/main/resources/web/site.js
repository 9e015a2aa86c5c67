'use strict';
// Shared script of the public pages: the pairing page and the status page.
(function () {
  const english = location.pathname.startsWith('/en/') || new URLSearchParams(location.search).get('lang') === 'en';
  const texts = {
    de: {
      connecting: 'Verbinde …', waiting: 'Warte auf den Spielserver …', connected: 'Verbunden',
      closed: 'Verbindung beendet', users: 'Sprachnutzer auf diesem Server: ', badCode: 'Der Code muss {min} bis {max} Ziffern haben.',
      operational: 'Alle Systeme laufen', degraded: 'Eingeschränkt', updated: 'Stand: '
    },
    en: {
      intro: 'Enter the pairing code that /voice shows you in the game.', code: 'Pairing code',
      server: 'Server ID (from the link)', connect: 'Connect', qr: 'Open on another device:', status: 'Status',
      components: 'Components', figures: 'Figures', connecting: 'Connecting …', waiting: 'Waiting for the game server …',
      connected: 'Connected', closed: 'Connection closed', users: 'Voice users on this server: ',
      badCode: 'The code must have {min} to {max} digits.', operational: 'All systems operational',
      degraded: 'Degraded', updated: 'Updated: '
    }
  };
  const t = (key) => (english ? texts.en : texts.de)[key] || key;
  const $ = (id) => document.getElementById(id);
  if (english) {
    document.documentElement.lang = 'en';
    document.querySelectorAll('[data-i18n]').forEach((node) => { node.textContent = t(node.dataset.i18n); });
  }

  function row(table, label, value) {
    const tr = table.insertRow();
    tr.insertCell().textContent = label;
    tr.insertCell().textContent = String(value);
  }

  async function status() {
    const summary = await (await fetch('/api/status/summary')).json();
    $('overall').textContent = summary.overall === 'operational' ? t('operational') : t('degraded');
    Object.entries(summary.components).forEach(([name, state]) => row($('components'), name, state));
    const figures = Object.assign({}, summary.managed, summary.ecosystem);
    Object.entries(figures).forEach(([name, value]) => row($('figures'), name, typeof value === 'object' ? JSON.stringify(value) : value));
    $('updated').textContent = t('updated') + new Date(summary.updatedAt).toLocaleString();
  }

  let socket = null;
  function pair() {
    const params = new URLSearchParams(location.search);
    $('code').value = params.get('code') || '';
    $('server').value = params.get('server') || '';
    let lengths = { pairingCodeMinLength: 4, pairingCodeMaxLength: 9 };
    const ready = fetch('/config.json').then((response) => response.json()).then((config) => { lengths = config; });
    $('pair-form').addEventListener('submit', (event) => { event.preventDefault(); ready.then(() => connect(lengths)); });
    if (params.get('code')) ready.then(() => connect(lengths));
  }

  function show(message) {
    const item = document.createElement('li');
    item.textContent = message;
    $('messages').appendChild(item);
  }

  function connect(lengths) {
    const code = $('code').value.trim();
    const serverId = $('server').value.trim();
    const min = lengths.pairingCodeMinLength, max = lengths.pairingCodeMaxLength;
    if (!new RegExp('^\\d{' + min + ',' + max + '}$').test(code)) {
      $('form-error').textContent = t('badCode').replace('{min}', min).replace('{max}', max);
      return;
    }
    $('form-error').textContent = '';
    if (serverId) {
      $('qr').src = '/api/pairing-qr.png?code=' + encodeURIComponent(code) + '&server=' + encodeURIComponent(serverId);
      $('qr-box').classList.remove('hidden');
    }
    if (socket) socket.close();
    $('result').classList.remove('hidden');
    $('messages').replaceChildren();
    $('state').textContent = t('connecting');
    socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws');
    socket.binaryType = 'arraybuffer';
    socket.onopen = () => {
      $('state').textContent = t('waiting');
      socket.send(JSON.stringify({
        type: 'join',
        auth: { mode: 'pairing-code', code: code, deviceName: navigator.userAgent.slice(0, 64) },
        relay: { serverId: serverId },
        clientType: { type: 'Web', platform: 'web-browser' }
      }));
    };
    socket.onmessage = (event) => {
      if (typeof event.data !== 'string') return;
      let packet;
      try { packet = JSON.parse(event.data); } catch (ignored) { show(event.data); return; }
      if (packet.type === 'auth_success') {
        const relay = packet.relay || {};
        $('state').textContent = t('connected');
        $('server-name').textContent = relay.serverName || '';
        if (relay.iconUrl) { $('server-icon').src = relay.iconUrl; $('server-icon').classList.remove('hidden'); }
        if (relay.serverId) {
          fetch('/api/stats?server=' + encodeURIComponent(relay.serverId)).then((response) => response.json()).then((stats) => {
            if (stats.currentServer && stats.currentServer.available) $('users').textContent = t('users') + stats.currentServer.total;
          });
        }
      } else if (packet.type === 'error') {
        $('state').textContent = packet.code + ': ' + packet.message;
        $('state').classList.add('error');
      } else {
        show(event.data);
      }
    };
    socket.onclose = (event) => {
      if (!$('state').classList.contains('error')) $('state').textContent = t('closed') + ' (' + event.code + ')';
    };
  }

  if (document.body.dataset.page === 'status') status();
  if (document.body.dataset.page === 'pair') pair();
})();
