// JavaScript API of the SRV extension: the page posts, sends synchronously and listens.
exports.postMessage = function (message) {
    extension.postMessage(message);
};

exports.sendSyncMessage = function (message) {
    return extension.internal.sendSyncMessage(message);
};

exports.setMessageListener = function (listener) {
    extension.setMessageListener(listener);
};
