// Page side of the app's JS bridge. BridgeWebView (cn.taldetix.pegasusinvest.jsbridge) injects this file when a
// page has finished loading; messages reach the app through the interface WebViewJavascriptBridgeNative and come
// back through WebViewJavascriptBridge._handleMessageFromNative. A page calls the app with
// WebViewJavascriptBridge.callHandler('executeNative', data, callback) and answers it with
// WebViewJavascriptBridge.registerHandler('executeJS', function (data, responseCallback) { ... }).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var nativeSide = window.WebViewJavascriptBridgeNative;
    var messageHandlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;
    var defaultHandler = null;

    function asText(data) {
        return data === undefined || data === null || typeof data === 'string' ? data : JSON.stringify(data);
    }

    function doSend(message, responseCallback) {
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        nativeSide.send(JSON.stringify(message));
    }

    function callHandler(handlerName, data, responseCallback) {
        doSend({handlerName: handlerName, data: asText(data)}, responseCallback);
    }

    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    // the handler for messages the app sends without a handler name (WebViewJavascriptBridge.send on the app side)
    function init(handler) {
        defaultHandler = handler;
    }

    function handleMessageFromNative(messageJSON) {
        var message = JSON.parse(messageJSON);
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            if (callback) {
                delete responseCallbacks[message.responseId];
                callback(message.responseData);
            }
            return;
        }
        var callbackId = message.callbackId;
        var reply = function (responseData) {
            if (callbackId) {
                doSend({responseId: callbackId, responseData: asText(responseData)});
            }
        };
        var handler = message.handlerName ? messageHandlers[message.handlerName] : defaultHandler;
        if (handler) {
            handler(message.data, reply);
        }
    }

    window.WebViewJavascriptBridge = {
        init: init,
        registerHandler: registerHandler,
        callHandler: callHandler,
        _handleMessageFromNative: handleMessageFromNative
    };
    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    readyEvent.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(readyEvent);
})();
