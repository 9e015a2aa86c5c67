'use strict';
// The admin dashboard: plain tables over the /api/admin endpoints. Every write sends the
// session's CSRF token in the X-BSV-CSRF header.
(function () {
  const $ = (id) => document.getElementById(id);
  const view = $('view');
  let csrf = '';
  const query = { servers: {}, installations: {}, errors: {} };

  function element(tag, text, className) {
    const node = document.createElement(tag);
    if (text !== undefined && text !== null) node.textContent = text;
    if (className) node.className = className;
    return node;
  }

  function say(text, isError) {
    $('message').textContent = text || '';
    $('message').className = isError ? 'error' : '';
  }

  async function api(path) {
    const response = await fetch(path, { cache: 'no-store' });
    if (response.status === 401) { location.href = '/admin/login'; throw new Error('login_required'); }
    const body = await response.json();
    if (!response.ok) throw new Error(body.error || 'HTTP ' + response.status);
    return body;
  }

  async function post(path, body) {
    const response = await fetch(path, {
      method: 'POST',
      headers: { 'Content-Type': 'application/json', 'X-BSV-CSRF': csrf },
      body: JSON.stringify(body)
    });
    if (response.status === 401) { location.href = '/admin/login'; throw new Error('login_required'); }
    const result = response.status === 204 ? {} : await response.json();
    if (!response.ok) throw new Error(result.error || 'HTTP ' + response.status);
    return result;
  }

  // Any JSON value as HTML: arrays of objects become tables, objects key/value tables.
  function render(value) {
    if (Array.isArray(value)) {
      if (value.length === 0) return element('span', '–');
      if (value.every((item) => item && typeof item === 'object' && !Array.isArray(item))) return table(value);
      const list = element('ul');
      value.forEach((item) => list.appendChild(element('li')).appendChild(render(item)));
      return list;
    }
    if (value && typeof value === 'object') {
      const result = element('table');
      Object.entries(value).forEach(([key, item]) => {
        const row = result.insertRow();
        row.appendChild(element('th', key));
        row.insertCell().appendChild(render(item));
      });
      return result;
    }
    return element('span', value === null || value === undefined ? '–' : String(value));
  }

  function table(rows, options) {
    const result = element('table');
    const first = ['name', 'id', 'online', 'banned'];
    const keys = [...new Set(first.concat(rows.flatMap((row) => Object.keys(row))))]
      .filter((key) => rows.some((row) => key in row) && (typeof rows[0][key] !== 'object' || rows[0][key] === null));
    const head = result.createTHead().insertRow();
    keys.forEach((key) => {
      const cell = head.appendChild(element('th', key, options && options.sort ? 'sortable' : ''));
      if (options && options.sort) cell.addEventListener('click', () => options.sort(key));
    });
    if (options && options.actions) head.appendChild(element('th', 'Aktionen'));
    rows.forEach((row) => {
      const tr = result.insertRow();
      keys.forEach((key) => tr.insertCell().appendChild(render(row[key])));
      if (options && options.actions) options.actions(tr.insertCell(), row);
    });
    return result;
  }

  function section(title, content) {
    const box = element('section');
    box.appendChild(element('h2', title));
    box.appendChild(content);
    view.appendChild(box);
    return box;
  }

  async function overview() {
    const data = await api('/api/admin/overview');
    const warnings = element('ul');
    data.warnings.forEach((warning) => warnings.appendChild(element('li', warning, 'warning')));
    if (data.warnings.length === 0) warnings.appendChild(element('li', 'Keine Warnungen.'));
    section('Warnungen', warnings);
    section('Komponenten', render(data.components));
    section('Installationen', render(data.installations));
    section('Zähler', render({ 'Fehler (24 h)': data.errors24h, 'Stand': new Date(data.updatedAt).toLocaleString(), 'Veraltet': data.stale }));
    section('Neueste Fehler', render(data.latestErrors));
  }

  function select(name, values, current, onChange) {
    const node = element('select');
    values.forEach((value) => {
      const option = node.appendChild(element('option', name + ': ' + value));
      option.value = value;
      option.selected = value === current;
    });
    node.title = name;
    node.addEventListener('change', () => onChange(node.value));
    return node;
  }

  async function collection(kind) {
    const state = query[kind];
    const params = new URLSearchParams(state);
    const data = await api('/api/admin/' + kind + '?' + params);
    const reload = (key, value) => { state[key] = value; if (key !== 'page') state.page = 1; show(kind); };
    const toolbar = element('div', null, 'toolbar');
    const search = toolbar.appendChild(element('input'));
    search.placeholder = 'Suche';
    search.value = state.q || '';
    search.addEventListener('change', () => reload('q', search.value));
    if (kind !== 'errors') toolbar.appendChild(select('status', ['all', 'active', 'offline', 'outdated'], state.status || 'all', (value) => reload('status', value)));
    if (kind === 'errors') toolbar.appendChild(select('range', ['live', '1h', '24h', '7d', '30d'], state.range || '24h', (value) => reload('range', value)));
    const facetNames = { platform: 'platform', productVersion: 'version', pluginVersion: 'version', component: 'component' };
    Object.entries(data.facets).forEach(([facet, values]) => {
      if (values.length > 0) toolbar.appendChild(select(facet, ['all'].concat(values), state[facetNames[facet]] || 'all', (value) => reload(facetNames[facet], value)));
    });
    const previous = toolbar.appendChild(element('button', '‹'));
    previous.disabled = data.page <= 1;
    previous.addEventListener('click', () => reload('page', data.page - 1));
    toolbar.appendChild(element('span', 'Seite ' + data.page + ' / ' + data.pages + ' (' + data.total + ' von ' + data.unfilteredTotal + ')'));
    const next = toolbar.appendChild(element('button', '›'));
    next.disabled = data.page >= data.pages;
    next.addEventListener('click', () => reload('page', data.page + 1));
    const options = {
      sort: (key) => { state.direction = state.sort === key && state.direction !== 'desc' ? 'desc' : 'asc'; reload('sort', key); },
      actions: kind === 'errors' ? null : (cell, row) => {
        const details = cell.appendChild(element('button', 'Details'));
        details.addEventListener('click', () => detail(kind, row.id));
        if (kind === 'servers') {
          const ban = cell.appendChild(element('button', row.banned ? 'Entsperren' : 'Sperren', 'danger'));
          ban.addEventListener('click', () => setBanned(row.id, !row.banned));
        }
      }
    };
    const box = section({ servers: 'Server', installations: 'Installationen', errors: 'Fehler' }[kind], toolbar);
    box.appendChild(data.rows.length === 0 ? element('p', 'Keine Einträge.') : table(data.rows, options));
  }

  async function detail(kind, id) {
    view.replaceChildren();
    const data = await api('/api/admin/' + kind + '/' + encodeURIComponent(id));
    const back = element('button', 'Zurück');
    back.addEventListener('click', () => show(kind));
    section('Details ' + id, back);
    section('Eintrag', render(data.item));
    if (data.history) section('Verlauf', render(data.history));
    if (data.errors) section('Fehler', render(data.errors));
  }

  async function setBanned(id, banned) {
    if (!confirm((banned ? 'Server sperren: ' : 'Server entsperren: ') + id + '?')) return;
    const result = await post('/api/admin/servers/' + encodeURIComponent(id) + '/' + (banned ? 'ban' : 'unban'), { confirm: id });
    say(result.changed ? (banned ? 'Server gesperrt.' : 'Server entsperrt.') : 'Keine Änderung.');
    show('servers');
  }

  async function ranged(title, path, parameter, values, fallback) {
    const current = query[path] || fallback;
    const data = await api(path + '?' + parameter + '=' + encodeURIComponent(current));
    section(title, select(parameter, values, current, (value) => { query[path] = value; show(active); }));
    section('Daten', render(data));
  }

  async function system() {
    const data = await api('/api/admin/system');
    section('Konfiguration', render(data.configuration));
    section('Komponenten', render(data.components));
    const form = element('form');
    Object.entries(data.settings).forEach(([key, value]) => {
      const label = form.appendChild(element('label', key + ' '));
      const input = label.appendChild(element('input'));
      input.name = key;
      input.value = value;
      form.appendChild(element('br'));
    });
    form.appendChild(element('button', 'Einstellungen speichern'));
    form.addEventListener('submit', async (event) => {
      event.preventDefault();
      const settings = {};
      new FormData(form).forEach((value, key) => { settings[key] = isNaN(Number(value)) ? value : Number(value); });
      try { await post('/api/admin/settings', settings); say('Einstellungen gespeichert.'); } catch (failure) { say('Speichern fehlgeschlagen: ' + failure.message, true); }
    });
    section('Einstellungen', form);
    section('Audit-Log', render(data.audit));
  }

  let active = 'overview';
  const views = {
    overview: overview,
    servers: () => collection('servers'),
    installations: () => collection('installations'),
    errors: () => collection('errors'),
    monitoring: () => ranged('Monitoring-Verlauf', '/api/admin/monitoring/history', 'range', ['live', '1h', '24h', '7d', '30d'], '24h'),
    history: () => ranged('Relay-Verlauf', '/api/admin/relay-history', 'days', ['7', '30', '90'], '30'),
    metrics: async () => section('Relay-Metriken', render(await api('/api/admin/relay-metrics'))),
    diagnostics: async () => section('Diagnose', render(await api('/api/admin/diagnostics'))),
    system: system
  };

  async function show(name) {
    active = name;
    document.querySelectorAll('nav button').forEach((button) => button.classList.toggle('active', button.dataset.view === name));
    view.replaceChildren();
    try { await views[name](); } catch (failure) { say('Laden fehlgeschlagen: ' + failure.message, true); }
  }

  document.querySelectorAll('nav button').forEach((button) => button.addEventListener('click', () => { say(''); show(button.dataset.view); }));
  $('logout').addEventListener('click', async () => {
    try { await post('/api/admin/logout', {}); } finally { location.href = '/admin/login'; }
  });
  $('revoke').addEventListener('click', async () => {
    try { say((await post('/api/admin/session/revoke-others', { confirm: 'revoke' })).revoked + ' andere Sitzungen abgemeldet.'); } catch (failure) { say(failure.message, true); }
  });
  api('/api/admin/session').then((session) => {
    if (!session.authenticated) { location.href = '/admin/login'; return; }
    csrf = session.csrfToken;
    $('who').textContent = 'Angemeldet als ' + session.username;
    show('overview');
  });
})();
