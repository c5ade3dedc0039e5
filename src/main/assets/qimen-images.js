// The page's side of the image bridge. ImageBridgeController evaluates it once per trusted page
// load, with the nonce in place of the placeholder, and answers each request with a
// qimen:image-result event.
(function () {
  var nonce = __QIMEN_NONCE__;
  var bridge = window.__QimenImageNative;
  var count = 0;

  function readDataUrl(image) {
    if (typeof image === 'string') return Promise.resolve(image);
    return new Promise(function (resolve, reject) {
      var reader = new FileReader();
      reader.onload = function () { resolve(reader.result); };
      reader.onerror = function () { reject(reader.error); };
      reader.readAsDataURL(image);
    });
  }

  // Sends the image to the named native method and settles once the result with this request's id
  // arrives. A cancelled request rejects with an AbortError.
  function send(method, image, fileName) {
    return readDataUrl(image).then(function (dataUrl) {
      var id = 'img-' + Date.now() + '-' + (++count);
      return new Promise(function (resolve, reject) {
        window.addEventListener('qimen:image-result', function listener(event) {
          var result = event.detail;
          if (!result || result.requestId !== id) return;
          window.removeEventListener('qimen:image-result', listener);
          if (result.ok) return resolve(result);
          var error = new Error(result.error || '图片操作未完成。');
          if (result.status === 'cancelled') error.name = 'AbortError';
          reject(error);
        });
        bridge[method](nonce, id, dataUrl, fileName);
      });
    });
  }

  window.QimenImages = {
    shareImage: function (image, fileName) { return send('shareImage', image, fileName); },
    saveImage: function (image, fileName) { return send('saveImage', image, fileName); },
    reportError: function (message) {
      bridge.reportError(nonce, message == null ? null : String(message));
    },
    // Called by the app for a blob: or data:image/ download.
    __saveLegacyDownload: function (url, name) {
      return fetch(url)
        .then(function (response) { return response.blob(); })
        .then(function (blob) { return send('saveImage', blob, name); });
    }
  };
})();
