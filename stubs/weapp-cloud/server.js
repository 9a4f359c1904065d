/*
 * STAND-IN, not the real service: a small working replacement of the WeChat mini-program
 * cloud HTTP API (access token, database query/add/update/delete, file upload and download),
 * for local runs and tests. Collections live in memory; matching is done by the npm package mingo.
 * Query strings are run as the cloud runs them: db.collection(..) chains with .doc/.where/.field/
 * .orderBy/.skip/.limit and .get/.add/.update/.remove, with the command object `_` (db.command).
 *
 * Settings (environment): PORT (8090), APPID (wx-local-appid), SECRET (local-secret), CLOUD_ENV (local-env).
 */
const http = require('http');
const vm = require('vm');
const crypto = require('crypto');
const { find } = require('mingo');

const PORT = Number(process.env.PORT || 8090);
const APPID = process.env.APPID || 'wx-local-appid';
const SECRET = process.env.SECRET || 'local-secret';
const ENV = process.env.CLOUD_ENV || 'local-env';
const KEY = crypto.randomBytes(16);
const FILE_PREFIX = `cloud://${ENV}.stand-in/`;

const collections = new Map();
const tokens = new Map();
const pendingUploads = new Map();
const files = new Map();

const newId = () => crypto.randomBytes(16).toString('hex');
const sign = (text) => crypto.createHmac('sha256', KEY).update(text).digest('hex');
const collection = (name) => {
  if (!collections.has(name)) collections.set(name, []);
  return collections.get(name);
};

// db.command
const _ = {
  or: (list) => ({ $or: list }),
  and: (list) => ({ $and: list }),
  in: (list) => ({ $in: list }),
  nin: (list) => ({ $nin: list }),
  eq: (v) => ({ $eq: v }),
  neq: (v) => ({ $ne: v }),
  gt: (v) => ({ $gt: v }),
  gte: (v) => ({ $gte: v }),
  lt: (v) => ({ $lt: v }),
  lte: (v) => ({ $lte: v }),
};

class Reference {
  constructor(name) {
    this.name = name;
    this.conditions = [];
    this.projection = undefined;
    this.sort = undefined;
    this.skipCount = 0;
    this.limitCount = undefined;
  }

  doc(id) { this.conditions.push({ _id: id }); return this; }
  where(condition) { this.conditions.push(condition); return this; }
  field(projection) { this.projection = projection; return this; }
  orderBy(key, order) { this.sort = { ...this.sort, [key]: order === 'desc' ? -1 : 1 }; return this; }
  skip(n) { this.skipCount = n; return this; }
  limit(n) { this.limitCount = n; return this; }

  criteria() {
    return this.conditions.length ? { $and: this.conditions } : {};
  }

  matched() {
    return find(collection(this.name), this.criteria()).all();
  }

  get() {
    const total = this.matched().length;
    let cursor = find(collection(this.name), this.criteria(), this.projection);
    if (this.sort) cursor = cursor.sort(this.sort);
    cursor = cursor.skip(this.skipCount);
    if (this.limitCount !== undefined) cursor = cursor.limit(this.limitCount);
    const data = cursor.all().map((doc) => JSON.stringify(doc));
    return { pager: { Offset: this.skipCount, Limit: this.limitCount ?? total, Total: total }, data };
  }

  add({ data }) {
    const docs = Array.isArray(data) ? data : [data];
    const id_list = docs.map((doc) => {
      const stored = { ...doc, _id: doc._id || newId() };
      collection(this.name).push(stored);
      return stored._id;
    });
    return { id_list };
  }

  update({ data }) {
    const { _id, ...fields } = data;
    const docs = this.matched();
    docs.forEach((doc) => Object.assign(doc, fields));
    return { matched: docs.length, modified: docs.length, id: '' };
  }

  remove() {
    const gone = new Set(this.matched());
    const docs = collection(this.name);
    collections.set(this.name, docs.filter((doc) => !gone.has(doc)));
    return { deleted: gone.size };
  }
}

const db = { collection: (name) => new Reference(name), command: _ };

function run(query) {
  const answer = vm.runInNewContext(query, { db, _ }, { timeout: 1000 });
  if (!answer || answer instanceof Reference) throw new Error('query has no get/add/update/remove: ' + query);
  return answer;
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function send(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

const apis = {
  databasequery: (body) => run(body.query),
  databaseadd: (body) => run(body.query),
  databaseupdate: (body) => run(body.query),
  databasedelete: (body) => run(body.query),
  uploadfile: (body, req) => {
    const cosFileId = newId();
    const fileId = FILE_PREFIX + body.path;
    pendingUploads.set(cosFileId, { path: body.path, fileId });
    return {
      url: `http://${req.headers.host}/cos/upload`,
      token: 'token-' + cosFileId,
      authorization: sign(cosFileId),
      file_id: fileId,
      cos_file_id: cosFileId,
    };
  },
  batchdownloadfile: (body, req) => ({
    file_list: body.file_list.map(({ fileid, max_age }) => {
      if (!files.has(fileid)) return { fileid, download_url: '', status: 1, errmsg: 'storage file not exists' };
      const expires = Date.now() + (max_age || 7200) * 1000;
      const path = fileid.slice(FILE_PREFIX.length);
      return { fileid, status: 0, errmsg: 'ok',
        download_url: `http://${req.headers.host}/files/${encodeURI(path)}?t=${expires}&sign=${sign(path + expires)}` };
    }),
  }),
};

async function handle(req, res) {
  const url = new URL(req.url, 'http://stand-in');
  if (req.method === 'GET' && url.pathname === '/cgi-bin/token') {
    if (url.searchParams.get('appid') !== APPID) return send(res, 200, { errcode: 40013, errmsg: 'invalid appid' });
    if (url.searchParams.get('secret') !== SECRET) return send(res, 200, { errcode: 40125, errmsg: 'invalid appsecret' });
    const token = newId();
    tokens.set(token, Date.now() + 7200 * 1000);
    return send(res, 200, { access_token: token, expires_in: 7200 });
  }
  const api = url.pathname.startsWith('/tcb/') && apis[url.pathname.slice(5)];
  if (req.method === 'POST' && api) {
    if (!(tokens.get(url.searchParams.get('access_token')) > Date.now())) {
      return send(res, 200, { errcode: 40001, errmsg: 'invalid credential, access_token is invalid or not latest' });
    }
    const body = JSON.parse((await readBody(req)).toString('utf8'));
    if (body.env !== ENV) return send(res, 200, { errcode: -501000, errmsg: 'env not exists: ' + body.env });
    try {
      return send(res, 200, { errcode: 0, errmsg: 'ok', ...api(body, req) });
    } catch (e) {
      return send(res, 200, { errcode: -502001, errmsg: 'database request fail: ' + e.message });
    }
  }
  if (req.method === 'POST' && url.pathname === '/cos/upload') {
    const form = await new Response(await readBody(req), { headers: { 'content-type': req.headers['content-type'] } }).formData();
    const cosFileId = form.get('x-cos-meta-fileid');
    const pending = pendingUploads.get(cosFileId);
    if (!pending || form.get('key') !== pending.path || form.get('Signature') !== sign(cosFileId)
        || form.get('x-cos-security-token') !== 'token-' + cosFileId) {
      return send(res, 403, 'AccessDenied', 'text/plain');
    }
    const file = form.get('file');
    files.set(pending.fileId, { bytes: Buffer.from(await file.arrayBuffer()), type: file.type || 'application/octet-stream' });
    pendingUploads.delete(cosFileId);
    res.writeHead(204);
    return res.end();
  }
  if (req.method === 'GET' && url.pathname.startsWith('/files/')) {
    const path = decodeURI(url.pathname.slice(7));
    const expires = Number(url.searchParams.get('t'));
    const file = files.get(FILE_PREFIX + path);
    if (!file || url.searchParams.get('sign') !== sign(path + expires) || expires < Date.now()) {
      return send(res, 403, 'AccessDenied', 'text/plain');
    }
    return send(res, 200, file.bytes, file.type);
  }
  return send(res, 404, { errcode: 404, errmsg: 'not found' });
}

http.createServer((req, res) => handle(req, res).catch((e) => send(res, 500, { errcode: -1, errmsg: e.message })))
  .listen(PORT, '127.0.0.1', () => console.log(`weapp cloud stand-in on http://127.0.0.1:${PORT}`));
