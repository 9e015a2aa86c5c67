'use strict';
(function () {
  const $ = (id) => document.getElementById(id);
  const messages = {
    invalid_credentials: 'Benutzername oder Passwort ist falsch.',
    rate_limited: 'Zu viele Fehlversuche. Bitte warte 15 Minuten.',
    setup_required: 'Es ist noch kein Admin-Zugang eingerichtet (--set-admin-login).',
    unavailable: 'Der gespeicherte Admin-Zugang kann nicht gelesen werden.',
    origin_not_allowed: 'Die Anmeldung muss über die öffentliche Adresse des Relays erfolgen.',
    invalid_request: 'Die Anfrage ist ungültig.'
  };
  fetch('/api/admin/session').then((response) => response.json()).then((session) => {
    if (session.authenticated) { location.href = '/admin/'; return; }
    $(session.configured ? 'login' : 'setup').classList.remove('hidden');
  });
  $('login').addEventListener('submit', async (event) => {
    event.preventDefault();
    $('error').textContent = '';
    const response = await fetch('/api/admin/login', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ username: $('username').value, password: $('password').value })
    });
    $('password').value = '';
    if (response.ok) { location.href = '/admin/'; return; }
    let code = 'HTTP ' + response.status;
    try { code = (await response.json()).error || code; } catch (ignored) { }
    $('error').textContent = (messages[code] || 'Anmeldung fehlgeschlagen.') + ' (' + code + ')';
  });
})();
