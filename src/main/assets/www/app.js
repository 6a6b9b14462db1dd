// The page's side of the bridge: RuneNative is the listener the app registers. Every request
// carries an id; the app answers {id, result, error} on the same object.
const waiting = new Map();
let nextId = 0;
const log = (line) => { document.getElementById('log').textContent += line + '\n'; };

RuneNative.onmessage = (event) => {
  const answer = JSON.parse(event.data);
  const done = waiting.get(answer.id);
  if (!done) return;
  waiting.delete(answer.id);
  if (answer.error) done.reject(new Error(answer.error)); else done.resolve(answer.result);
};

window.rune = (action, input = {}) => new Promise((resolve, reject) => {
  const id = String(++nextId);
  waiting.set(id, { resolve, reject });
  RuneNative.postMessage(JSON.stringify({ id, action, input }));
});

for (const name of ['rune:mobile-resume', 'rune:mobile-pause', 'rune:vault-change', 'rune:media']) {
  window.addEventListener(name, (event) => log(name + (event.detail ? ' ' + JSON.stringify(event.detail) : '')));
}

window.addEventListener('rune:mobile-resume', async () => {
  const open = await rune('takeOpen').catch(() => null);
  if (open) log('open ' + JSON.stringify(open));
});
