(function () {
    var size = parseInt("[[FONTSIZE]]", 10) || 26;
    function apply() { document.body.style.fontSize = size + "px"; }
    window.setFontSizeTo = function (value) { size = parseInt(value, 10) || size; apply(); };
    window.increaseTextSize = function () { size += 2; apply(); Android.increaseTextSize(size + "px"); };
    window.decreaseTextSize = function () { size = Math.max(12, size - 2); apply(); Android.decreaseTextSize(size + "px"); };
    apply();
})();
