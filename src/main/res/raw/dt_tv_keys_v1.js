// TV key bindings for the site's pages. The app runs this again and again; the keys are bound once.
(function () {
  if (window.__dtTvKeys) return;
  window.__dtTvKeys = true;

  // Back from the remote: go back in the page's history when there is somewhere to go.
  window.__dtTvBack = function () {
    if (window.history.length > 1) {
      window.history.back();
      return '1';
    }
    return '0';
  };

  var FOCUSABLE = 'a[href],button,input,select,textarea,[tabindex]:not([tabindex="-1"])';
  var STEP = { ArrowDown: 1, ArrowRight: 1, ArrowUp: -1, ArrowLeft: -1 };

  // The remote's arrows move the focus through the visible controls; Enter clicks as usual.
  document.addEventListener('keydown', function (e) {
    var step = STEP[e.key];
    var cur = document.activeElement;
    if (!step || (cur && /^(INPUT|TEXTAREA|SELECT)$/.test(cur.tagName))) return;
    var all = Array.prototype.filter.call(document.querySelectorAll(FOCUSABLE), function (el) {
      return el.offsetParent !== null;
    });
    if (!all.length) return;
    var i = all.indexOf(cur);
    var next = all[Math.max(0, Math.min(all.length - 1, i < 0 ? 0 : i + step))];
    next.focus();
    e.preventDefault();
  }, true);
})();
