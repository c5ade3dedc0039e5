// Runs the page's bridge script in a stand-in window whose __QimenImageNative records each call.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(
  path.join(__dirname, '../../main/assets/qimen-images.js'), 'utf8');

// Node has no FileReader; this one reads a Blob into a data URL as a browser's does.
class FileReader {
  readAsDataURL(blob) {
    blob.arrayBuffer().then((data) => {
      this.result = 'data:' + blob.type + ';base64,' + Buffer.from(data).toString('base64');
      this.onload();
    });
  }
}

function page() {
  const window = new EventTarget();
  const calls = [];
  window.__QimenImageNative = {
    shareImage: (...args) => calls.push(['shareImage', ...args]),
    saveImage: (...args) => calls.push(['saveImage', ...args]),
    reportError: (...args) => calls.push(['reportError', ...args]),
  };
  vm.runInNewContext(source.replace('__QIMEN_NONCE__', JSON.stringify('n-1')),
    { window, FileReader, fetch });
  const answer = (detail) =>
    window.dispatchEvent(new CustomEvent('qimen:image-result', { detail }));
  const call = async () => {
    for (let i = 0; i < 100 && calls.length === 0; i++) await new Promise(setImmediate);
    return calls.shift();
  };
  return { images: window.QimenImages, answer, call };
}

test('saveImage sends the nonce and a fresh id, and resolves on its own result', async () => {
  const { images, answer, call } = page();
  const saved = images.saveImage('data:image/png;base64,AAAA', 'a.png');
  const [method, nonce, id, dataUrl, name] = await call();
  assert.deepStrictEqual([method, nonce, dataUrl, name],
    ['saveImage', 'n-1', 'data:image/png;base64,AAAA', 'a.png']);
  assert.match(id, /^[A-Za-z0-9_.:-]{1,96}$/);
  answer({ requestId: 'other', ok: false, status: 'error', error: 'x' });
  answer({ requestId: id, action: 'save', ok: true, status: 'saved' });
  assert.strictEqual((await saved).status, 'saved');
});

test('a cancelled result rejects with AbortError, a failed one with its message', async () => {
  const { images, answer, call } = page();
  const shared = images.shareImage('data:image/png;base64,AAAA', 'a.png');
  const first = await call();
  assert.strictEqual(first[0], 'shareImage');
  answer({ requestId: first[2], ok: false, status: 'cancelled' });
  await assert.rejects(shared, { name: 'AbortError' });

  const saved = images.saveImage('data:image/png;base64,AAAA', 'a.png');
  answer({ requestId: (await call())[2], ok: false, status: 'error', error: '图片未能写入相册，请重试。' });
  await assert.rejects(saved, { name: 'Error', message: '图片未能写入相册，请重试。' });
});

test('__saveLegacyDownload saves the image behind a blob: URL', async () => {
  const { images, answer, call } = page();
  const url = URL.createObjectURL(new Blob([Buffer.from([1, 2, 3])], { type: 'image/png' }));
  const saved = images.__saveLegacyDownload(url, 'pic.png');
  const [method, , id, dataUrl, name] = await call();
  assert.deepStrictEqual([method, dataUrl, name], ['saveImage', 'data:image/png;base64,AQID', 'pic.png']);
  answer({ requestId: id, ok: true, status: 'saved' });
  assert.strictEqual((await saved).ok, true);
});
