/*
 * Stand-in for jQuery with its plainModal plugin, for the one call that the app makes:
 * $(selector).plainModal('open' | 'close') shows or hides that element.
 */
function $(selector) {
    var element = document.querySelector(selector);
    return {
        plainModal: function (action) {
            element.style.display = action === 'open' ? 'block' : 'none';
            return this;
        }
    };
}
