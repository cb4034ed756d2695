// Stand-in for the tgchat chat server, which can't be had: a small working replacement that keeps
// everything in memory. REST under /api, and the WebSocket at /ws?token=… that relays envelopes.
const http = require('http')
const crypto = require('crypto')
const { WebSocketServer } = require('ws')

const users = [] // user_id - 1 -> { username, password, publicKey }
const sessions = new Map() // token -> username
const sockets = new Map() // username -> open socket
const held = new Map() // username -> envelopes waiting for that user to connect

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' })
  res.end(JSON.stringify(body))
}

function signIn(res, user) {
  const token = crypto.randomBytes(24).toString('hex')
  sessions.set(token, user.username)
  answer(res, 200, { token, username: user.username, user_id: users.indexOf(user) + 1, expires_at: Date.now() + 7 * 24 * 3600 * 1000 })
}

const server = http.createServer((req, res) => {
  let text = ''
  req.on('data', chunk => { text += chunk })
  req.on('end', () => {
    const resolve = req.method === 'GET' && req.url.match(/^\/api\/resolve\/(\d+)$/)
    if (resolve) {
      const user = users[Number(resolve[1]) - 1]
      return user ? answer(res, 200, { username: user.username }) : answer(res, 404, { error: '未找到该ID的用户' })
    }
    let body
    try { body = JSON.parse(text) } catch { return answer(res, 400, { error: '请求格式错误' }) }
    const { username, password } = body
    if (req.method === 'POST' && req.url === '/api/register') {
      if (!username || !password) return answer(res, 400, { error: '用户名和密码不能为空' })
      if (users.some(u => u.username === username)) return answer(res, 409, { error: '用户名已被占用' })
      const user = { username, password, publicKey: body.public_key || '' }
      users.push(user)
      return signIn(res, user)
    }
    if (req.method === 'POST' && req.url === '/api/login') {
      const user = users.find(u => u.username === username)
      if (!user || user.password !== password) return answer(res, 401, { error: '用户名或密码错误' })
      return signIn(res, user)
    }
    answer(res, 404, { error: 'not found' })
  })
})

function deliver(to, envelope) {
  const socket = sockets.get(to)
  if (socket) socket.send(envelope)
  else held.set(to, [...(held.get(to) || []), envelope])
}

new WebSocketServer({ server, path: '/ws' }).on('connection', (socket, req) => {
  const me = sessions.get(new URL(req.url, 'http://localhost').searchParams.get('token'))
  if (!me) return socket.close(4001, 'unknown token')
  sockets.set(me, socket)
  for (const envelope of held.get(me) || []) socket.send(envelope)
  held.delete(me)
  socket.on('message', data => {
    let envelope
    try { envelope = JSON.parse(data) } catch { return }
    if (typeof envelope.to !== 'string') return
    envelope.from = me
    deliver(envelope.to, JSON.stringify(envelope))
  })
  socket.on('close', () => { if (sockets.get(me) === socket) sockets.delete(me) })
})

const port = Number(process.env.PORT || 8080)
server.listen(port, '127.0.0.1', () => console.log(`tgchat server stand-in on http://127.0.0.1:${port}`))
