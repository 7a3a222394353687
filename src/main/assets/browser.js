// Run after every page: links that ask for a new window are handed to an outside app, which
// BrowserClient does for "newtab:" links.
(function () {
	var links = document.querySelectorAll('a[target="_blank"]');
	for (var i = 0; i < links.length; i++)
		if (links[i].href.indexOf('newtab:') !== 0)
			links[i].href = 'newtab:' + links[i].href;
})();
