/* The pages' script. The app sends its commands as "javascript:JAVA.jsCommandComplete(qid, command)"
   (studymode/StudyModeChapter) and reads the answer; verses are <div class="v" id="n"> of word spans
   (model/Bible.getChapterHtml). Highlight colours: 1 blue, 2 yellow, 3 pink, 4 green, 5 underline. */
(function () {
    var style = document.createElement('style');
    style.textContent = '.hl1{background:#9fd3ff}.hl2{background:#fff08a}.hl3{background:#ffb3d1}.hl4{background:#b5f0a8}' +
        '.hl5{text-decoration:underline}.sel{background:#c8c8c8}.audio{background:#e4f0ff}.mnot{color:#1a66cc}';
    document.head.appendChild(style);
})();

function words(v) {
    var d = document.getElementById('' + v), out = [];
    var spans = d ? d.getElementsByTagName('span') : [];
    for (var i = 0; i < spans.length; i++) {
        var s = spans[i];
        if (s.className != 'vno' && s.className != 'cno' && s.className != 'mnot' && s.className != 'fnot') out.push(s);
    }
    return out;
}

function getScrollHeight() { return document.body.scrollHeight; }

function getVerse(x, y) {
    var e = document.elementFromPoint(x, y);
    while (e && !(e.className == 'v' && e.id)) e = e.parentNode;
    return e ? parseInt(e.id) : 0;
}

function getLink(x, y) {
    var e = document.elementFromPoint(x, y);
    while (e && e.getAttribute && !e.getAttribute('href')) e = e.parentNode;
    return e && e.getAttribute ? e.getAttribute('href') + ':' + e.className : 'not_found';
}

/* Rects "word:top:left:bottom:right:1" in page CSS px, or with textOnly the words joined by "|". */
function getWordRects(v, textOnly) {
    var w = words(v), out = [];
    for (var i = 0; i < w.length; i++) {
        if (textOnly) { out.push(w[i].textContent); continue; }
        var r = w[i].getBoundingClientRect();
        out.push([i, Math.round(r.top + window.scrollY), Math.round(r.left + window.scrollX),
            Math.round(r.bottom + window.scrollY), Math.round(r.right + window.scrollX), 1].join(':'));
    }
    return out.join(textOnly ? '|' : ',');
}

function mark(v, from, to, cls, on) {
    var w = words(v);
    for (var i = Math.max(0, from); i <= Math.min(to, w.length - 1); i++) w[i].classList.toggle(cls, on);
}

function setHighlight(color, v, from, to) { mark(v, from, to, 'hl' + color, true); }
function clearHighlight(v) { for (var c = 1; c <= 5; c++) mark(v, 0, 9999, 'hl' + c, false); }

function select(v, from, to) { mark(v, from, to, 'sel', true); }
function clearSelection(v) { mark(v, 0, 9999, 'sel', false); }
function clearSelections() {
    var s = document.querySelectorAll('.sel');
    for (var i = 0; i < s.length; i++) s[i].classList.remove('sel');
}

/* The selection runs from verseBegin/wordBegin to verseEnd/wordEnd, in either direction. */
function updateSelection(verseBegin, verseEnd, wordEnd, wordBegin) {
    if (verseBegin > verseEnd || (verseBegin == verseEnd && wordBegin > wordEnd)) {
        var v = verseBegin; verseBegin = verseEnd; verseEnd = v;
        var w = wordBegin; wordBegin = wordEnd; wordEnd = w;
    }
    clearSelections();
    for (var n = verseBegin; n <= verseEnd; n++) select(n, n == verseBegin ? wordBegin : 0, n == verseEnd ? wordEnd : 9999);
}

function setMarginNote(v, id) {
    var d = document.getElementById('' + v);
    if (!d || document.getElementById('mn' + id)) return;
    var m = document.createElement('span');
    m.className = 'mnot';
    m.setAttribute('href', '' + id);
    m.id = 'mn' + id;
    m.textContent = '\u270E ';
    d.insertBefore(m, d.firstChild);
}

function clearMarginNote(id) {
    var m = document.getElementById('mn' + id);
    if (m) m.parentNode.removeChild(m);
}

function setCurrentAudioHighlight(v) {
    clearAudioHighlight();
    var d = document.getElementById('' + v);
    if (d) d.classList.add('audio');
}

function clearAudioHighlight() {
    var a = document.querySelectorAll('.audio');
    for (var i = 0; i < a.length; i++) a[i].classList.remove('audio');
}
