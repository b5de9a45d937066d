// Puente de las paginas de las empresas con la app; se inyecta al inicio de cada documento.
(function () {
  function enviar(t, d) { elvarixNativo.postMessage(JSON.stringify({t: t, d: d})); }
  window.elvarix = {
    version: window.__elvarixVersion,
    notificar: function (titulo, cuerpo, url) { enviar('notificar', {titulo: titulo, cuerpo: cuerpo, url: url}); },
    externo: function (url) { enviar('externo', String(url)); },
    empresas: function () { enviar('empresas'); }
  };
})();
