// { "framework": "Vue" }
// Launch page: an empty root that the native side fills (location permission, page data).
new Vue({
  el: '#root',
  render: function (h) {
    return h('div', { ref: '_root' })
  }
})
