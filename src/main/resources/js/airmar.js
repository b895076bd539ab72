// The Airmar weather page: an attitude and a heading indicator and the readings as text,
// refreshed from airmarWx.html?op=poll about once a second.
$(function () {
    $('body').append('<div class="airmar-indicators"><span id="attitude"></span><span id="heading"></span></div>'
        + '<table class="airmar-readings">'
        + '<tr><th>Time</th><td id="time">-</td></tr>'
        + '<tr><th>Roll</th><td id="roll">-</td></tr>'
        + '<tr><th>Pitch</th><td id="pitch">-</td></tr>'
        + '<tr><th>Heading</th><td id="head">-</td></tr>'
        + '<tr><th>Temperature</th><td id="temp">-</td></tr>'
        + '<tr><th>Pressure</th><td id="press">-</td></tr>'
        + '<tr><th>Wind speed</th><td id="wspd">-</td></tr>'
        + '<tr><th>Wind direction</th><td id="wdir">-</td></tr>'
        + '</table><p id="status"></p>');

    var options = {size: 250, roll: 0, pitch: 0, heading: 0, showBox: true, img_directory: '/airmarWx/img/'};
    var attitude = $.flightIndicator('#attitude', 'attitude', options);
    var heading = $.flightIndicator('#heading', 'heading', options);

    // NaN comes as a string: shown as '-'
    function show(id, value, unit) {
        $('#' + id).text(typeof value === 'number' ? value.toFixed(1) + unit : '-');
    }

    function poll() {
        $.getJSON('airmarWx.html?op=poll').done(function (wx) {
            if (typeof wx.roll === 'number') { attitude.setRoll(wx.roll); }
            if (typeof wx.pitch === 'number') { attitude.setPitch(wx.pitch); }
            if (typeof wx.head === 'number') { heading.setHeading(wx.head); }
            $('#time').text(new Date(wx.time).toISOString());
            show('roll', wx.roll, '\u00b0');
            show('pitch', wx.pitch, '\u00b0');
            show('head', wx.head, '\u00b0');
            show('temp', wx.temp, ' \u00b0C');
            show('press', wx.press, ' mbar');
            show('wspd', wx.wspd, ' kn');
            show('wdir', wx.wdir, '\u00b0');
            $('#status').text('');
        }).fail(function (xhr) {
            $('#status').text('No readings: ' + xhr.status + ' ' + xhr.statusText);
        }).always(function () {
            setTimeout(poll, 1000);
        });
    }
    poll();
});
