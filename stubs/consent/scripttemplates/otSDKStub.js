// Stand-in for the consent script (otSDKStub.js): reads the domain's data, saved beside it by the app as
// consent/<id>/<id>.js, and offers what the consent page calls.
(function () {
    var script = document.currentScript, id = script.getAttribute('data-domain-script');
    var data = script.src.replace(/scripttemplates\/[^\/]*$/, 'consent/' + id + '/' + id + '.js');
    var tag = document.createElement('script');
    tag.src = data;
    tag.onload = function () {
        var domain = window[id];
        window.OneTrust = window.Optanon = {
            GetDomainData: function () { return domain; },
            IsAlertBoxClosedAndValid: function () { return document.cookie.indexOf('OptanonAlertBoxClosed=') >= 0; },
            ToggleInfoDisplay: function () { }
        };
        if (window.OptanonWrapper) OptanonWrapper();
    };
    document.head.appendChild(tag);
})();
