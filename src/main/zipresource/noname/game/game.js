// Stand-in for the web game, which is another program and is not rebuilt here: it loads the
// extensions unpacked beside it from extension/NAME/extension.js, the tool extension first.
(function () {
    var root = document.currentScript.src.replace(/game\/game\.js$/, '');
    window.game = {
        extensions: JSON.parse(localStorage.getItem('extensions') || '["xwtool"]'),
        import: function (type, create) {
            var extension = create();
            document.body.insertAdjacentHTML('beforeend', '<p>' + type + ': ' + extension.name + '</p>');
            if (extension.content) extension.content();
        },
        loadExtension: function (name) {
            var script = document.createElement('script');
            script.src = root + 'extension/' + name + '/extension.js';
            document.head.appendChild(script);
        }
    };
    game.extensions.forEach(game.loadExtension);
})();
