// Stand-in for the game's tool extension, which belongs to the web game and is not rebuilt here:
// it gives the page its calls into the app's XuanwuTool plugin.
game.import("extension", function () { return { name:"xwtool", content: function () {
    window.xwTool = {
        // Called by the app after it unpacked an extension: remember it and load it now.
        importExtension: function (name) {
            if (game.extensions.indexOf(name) < 0) {
                game.extensions.push(name);
                localStorage.setItem('extensions', JSON.stringify(game.extensions));
            }
            game.loadExtension(name);
        },
        shareFile: function (path) {
            cordova.exec(null, null, 'XuanwuTool', 'shareFile', [path]);
        },
        zipAndShareDir: function (path) {
            cordova.exec(null, null, 'XuanwuTool', 'zipAndShareDir', [path]);
        }
    };
    document.addEventListener('deviceready', function () {
        cordova.exec(null, null, 'XuanwuTool', 'ready', []);
    });
} }; });
