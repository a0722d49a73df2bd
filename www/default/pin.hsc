<!DOCTYPE html>
<html{{manifest}}>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>raldabex</title>
<style>{{style}}</style>
</head>
<body>
<form id="pin">
<h1>raldabex</h1>
<input id="code" type="password" inputmode="numeric" autocomplete="off" placeholder="PIN" autofocus>
<input id="puk" type="password" inputmode="numeric" autocomplete="off" placeholder="PUK" hidden>
<button>OK</button>
<p id="msg"></p>
</form>
<script>
// /x/auth?PIN or ?PIN*PUK answers authorized (the key cookie is logged in: reloading this page
// leads to the page itself), error, or puk (a PUK is needed too).
document.getElementById('pin').onsubmit = function (e) {
	e.preventDefault();
	var pin = document.getElementById('code'), puk = document.getElementById('puk');
	var q = encodeURIComponent(pin.value) + (puk.hidden ? '' : '*' + encodeURIComponent(puk.value));
	fetch('/x/auth?' + q.replace(/\./g, '%2E') + '.txt', { cache: 'no-store', credentials: 'same-origin' })
		.then(function (r) { return r.text(); })
		.then(function (t) {
			var msg = document.getElementById('msg');
			if (t == 'authorized') return location.reload();
			if (t == 'puk') { puk.hidden = false; msg.textContent = 'Too many wrong PINs: enter the PIN and the PUK'; }
			else msg.textContent = 'Wrong PIN';
			pin.value = puk.value = '';
			pin.focus();
		})
		.catch(function () { document.getElementById('msg').textContent = 'No answer'; });
};
</script>
</body>
</html>
