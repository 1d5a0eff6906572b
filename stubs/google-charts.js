/*
 * STAND-IN for Google Charts (www.gstatic.com/charts/loader.js), which cannot be had offline:
 * only the google.visualization members the Screen Time views call, drawing the data plainly
 * (SVG lines and bars, HTML tables). The DateRangeFilter control only shows the range.
 */
var google = {visualization: {}};
(function (v) {
	function DataTable(rows) { this.cols = rows[0]; this.rows = rows.slice(1); this.f = {}; }
	DataTable.prototype.getNumberOfRows = function () { return this.rows.length; };
	DataTable.prototype.getValue = function (r, c) { return this.rows[r][c]; };
	DataTable.prototype.getFormattedValue = function (r, c) {
		var x = this.f[r + ',' + c];
		x = x != null ? x : this.rows[r][c];
		return x instanceof Date ? x.toLocaleString() : String(x);
	};
	/** the column with that role (style, tooltip), or -1 */
	DataTable.prototype.role = function (name) { return this.cols.findIndex(function (c) { return c && c.role == name; }); };
	v.arrayToDataTable = function (rows) { return new DataTable(rows); };
	function esc(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
	function fire(o, name) { ((o._ls || {})[name] || []).forEach(function (f) { f(); }); }
	v.events = {addListener: function (o, name, f) { o._ls = o._ls || {}; (o._ls[name] = o._ls[name] || []).push(f); }};

	/** plots column 1 against column 0 as a line, or as bars that select their row when clicked */
	function Chart(el, bars) { this.el = el; this.bars = bars; this.sel = []; }
	Chart.prototype.getSelection = function () { return this.sel; };
	Chart.prototype.draw = function (d, o) {
		o = o || {};
		var n = d.getNumberOfRows(), W = 800, H = 320, vw = (o.vAxis || {}).viewWindow || {}, xs = [], ys = [], i, self = this;
		if (!n) { this.el.innerHTML = '<p>No data</p>'; return; }
		for (i = 0; i < n; i++) { xs.push(+d.getValue(i, 0)); ys.push(+d.getValue(i, 1)); }
		var min = function (a) { return a.reduce(function (p, q) { return Math.min(p, q); }); },
			max = function (a) { return a.reduce(function (p, q) { return Math.max(p, q); }); };
		var x0 = min(xs), x1 = max(xs), y0 = vw.min != null ? vw.min : Math.min(0, min(ys)), y1 = vw.max != null ? vw.max : max(ys);
		var X = function (x) { return 60 + (x - x0) / (x1 - x0 || 1) * (W - 90); }, Y = function (y) { return H - 30 - (y - y0) / (y1 - y0 || 1) * (H - 60); };
		var date = d.getValue(0, 0) instanceof Date, lx = function (x) { return esc(date ? new Date(x).toLocaleString() : x); };
		var s = '<svg viewBox="0 0 ' + W + ' ' + H + '" width="100%" style="font:11px sans-serif">'
			+ '<text x="' + W / 2 + '" y="14" text-anchor="middle" font-weight="bold">' + esc(o.title || '') + '</text>'
			+ '<line x1="60" y1="' + Y(y0) + '" x2="' + (W - 30) + '" y2="' + Y(y0) + '" stroke="#999"/><line x1="60" y1="30" x2="60" y2="' + Y(y0) + '" stroke="#999"/>'
			+ '<text x="55" y="' + Y(y1) + '" text-anchor="end">' + y1 + '</text><text x="55" y="' + Y(y0) + '" text-anchor="end">' + y0 + '</text>'
			+ '<text x="60" y="' + (H - 10) + '">' + lx(x0) + '</text><text x="' + (W - 30) + '" y="' + (H - 10) + '" text-anchor="end">' + lx(x1) + '</text>';
		if (this.bars) {
			var bw = Math.max(1, (W - 90) / n * 0.8), style = d.role('style'), tip = d.role('tooltip');
			for (i = 0; i < n; i++)
				s += '<rect data-row="' + i + '" x="' + (X(xs[i]) - bw / 2) + '" y="' + Y(ys[i]) + '" width="' + bw + '" height="' + (Y(y0) - Y(ys[i])) + '" fill="'
					+ (style < 0 ? '#36c' : d.getValue(i, style)) + '"><title>' + esc(tip < 0 ? d.getFormattedValue(i, 0) + ': ' + ys[i] : d.getValue(i, tip)) + '</title></rect>';
		} else
			s += '<polyline fill="none" stroke="#36c" points="' + xs.map(function (x, j) { return X(x) + ',' + Y(ys[j]); }).join(' ') + '"/>';
		this.el.innerHTML = s + '</svg>';
		this.el.querySelectorAll('rect').forEach(function (r) {
			r.onclick = function () { self.sel = [{row: +r.getAttribute('data-row'), column: 1}]; fire(self.owner || self, 'select'); };
		});
	};
	v.ComboChart = function (el) { return new Chart(el, false); };
	v.ColumnChart = function (el) { return new Chart(el, true); };

	/** a chart of spec.chartType drawn into spec.containerId */
	v.ChartWrapper = function (spec) { this.spec = spec; };
	v.ChartWrapper.prototype.draw = function (d) {
		this.data = d;
		this.chart = this.chart || new v[this.spec.chartType](document.getElementById(this.spec.containerId));
		this.chart.owner = this;
		this.chart.draw(d, this.spec.options);
	};
	v.ChartWrapper.prototype.getChart = function () { return this.chart; };
	v.ChartWrapper.prototype.getDataTable = function () { return this.data; };
	/** shows the range of the column spec.options.filterColumnLabel */
	v.ControlWrapper = function (spec) { this.spec = spec; };
	v.ControlWrapper.prototype.draw = function (d) {
		var c = d.cols.indexOf(this.spec.options.filterColumnLabel), n = d.getNumberOfRows();
		document.getElementById(this.spec.containerId).innerHTML = n ? '<p>' + esc(d.cols[c]) + ': ' + esc(d.getFormattedValue(0, c)) + ' &ndash; ' + esc(d.getFormattedValue(n - 1, c)) + '</p>' : '';
	};
	v.Dashboard = function (el) { this.parts = []; };
	v.Dashboard.prototype.bind = function (controls, charts) { this.parts = this.parts.concat(controls, charts); };
	v.Dashboard.prototype.draw = function (d) { this.parts.forEach(function (p) { p.draw(d); }); };

	v.Table = function (el) { this.el = el; };
	v.Table.prototype.draw = function (d, o) {
		o = o || {};
		var c = o.sortColumn, rows = d.rows.map(function (r, i) { return i; }), self = this;
		if (c != null)
			rows.sort(function (a, b) { var p = d.getValue(a, c), q = d.getValue(b, c); return (p < q ? -1 : p > q ? 1 : 0) * (o.sortAscending === false ? -1 : 1); });
		this.el.innerHTML = '<table class="table table-condensed"><tr>' + d.cols.map(function (h) { return '<th>' + esc(h) + '</th>'; }).join('')
			+ '</tr>' + rows.map(function (r) { return '<tr>' + d.cols.map(function (h, j) { return '<td>' + esc(d.getFormattedValue(r, j)) + '</td>'; }).join('') + '</tr>'; }).join('') + '</table>';
	};
	/** shows the numbers of a column with o.fractionDigits (2) decimals */
	v.NumberFormat = function (o) { this.digits = (o || {}).fractionDigits != null ? o.fractionDigits : 2; };
	v.NumberFormat.prototype.format = function (d, c) {
		for (var r = 0; r < d.getNumberOfRows(); r++)
			d.f[r + ',' + c] = (+d.getValue(r, c)).toFixed(this.digits);
	};
})(google.visualization);
