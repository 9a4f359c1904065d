/* Helpers shared by the admin screens: JSON calls, tables, paging and the year/activity pickers. */
const $ = (id) => document.getElementById(id);

function query(params) {
    const q = new URLSearchParams();
    Object.entries(params).forEach(([k, v]) => [].concat(v).forEach((x) => { if (x !== undefined && x !== null && x !== '') q.append(k, x); }));
    return q.toString();
}

async function api(url, params, body) {
    const res = await fetch(url + '?' + query(params || {}), body ? {method: 'POST', body} : {});
    const json = await res.json();
    if (json.code !== 0) { alert(json.msg || '操作失败'); throw new Error(json.msg); }
    return json.data;
}

function table(el, rows, columns, extra) {
    const head = '<tr>' + columns.map((c) => '<th>' + c[1] + '</th>').join('') + (extra ? '<th></th>' : '') + '</tr>';
    const esc = (v) => String(v === undefined || v === null ? '' : v).replace(/[&<>"]/g, (c) => '&#' + c.charCodeAt(0) + ';');
    $(el).innerHTML = head + (rows || []).map((r, i) => '<tr>' + columns.map((c) => '<td>' + esc(typeof c[0] === 'function' ? c[0](r, i) : r[c[0]]) + '</td>').join('')
        + (extra ? '<td>' + extra(r) + '</td>' : '') + '</tr>').join('');
}

function pager(el, page, go) {
    $(el).innerHTML = '第 ' + page.pageNo + ' / ' + page.totalPage + ' 页，共 ' + page.totalCount + ' 条 '
        + '<button type="button" id="' + el + 'Prev">上一页</button><button type="button" id="' + el + 'Next">下一页</button>';
    $(el + 'Prev').onclick = () => page.pageNo > 1 && go(page.pageNo - 1);
    $(el + 'Next').onclick = () => page.pageNo < page.totalPage && go(page.pageNo + 1);
}

/* year select + activity select filled from base + '/getCascadersActivity' */
function activityPicker(base, onChange) {
    const year = $('year');
    for (let y = new Date().getFullYear(); y >= new Date().getFullYear() - 3; y--) year.add(new Option(y, y));
    const load = async () => {
        const list = await api(base + '/getCascadersActivity', {year: year.value});
        $('activityId').innerHTML = '';
        list.forEach((c) => (c.children || [c]).forEach((a) => $('activityId').add(new Option(c.children ? c.label + ' / ' + a.label : c.label, a.value))));
        onChange();
    };
    year.onchange = load;
    $('activityId').onchange = onChange;
    load();
}
