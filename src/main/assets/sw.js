// Only here so the dashboard can be installed; it caches nothing, so /status and the page always
// come live from the phone behind its PIN.
self.addEventListener('install', () => self.skipWaiting());
self.addEventListener('activate', event => event.waitUntil(self.clients.claim()));
