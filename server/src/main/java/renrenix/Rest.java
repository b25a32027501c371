package renrenix;

import guru.Init;
import guru.Init.INSTANCIA;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnovo.db.DB;
import telnovo.web.RestServlet;

@WebServlet(urlPatterns = { "/rest/*" })
public class Rest extends RestServlet {
  /*
   * (non-Javadoc)
   * @see telnovo.web.RestServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Cron.verificaSeEhServidorPrincipal(request);
    super.service(request, response);
  }

  /* (non-Javadoc)
   * @see telnovo.web.RestServlet#init(javax.servlet.http.HttpServletRequest)
   */
  @Override
  protected void init(HttpServletRequest request) throws Exception {
    // get instancia
    String url = request.getRequestURL().toString().toLowerCase();
    // Chooses PRODUCAO unless the lowercased URL contains "/teste/", "localhost" or "test."; for
    // example, a host beginning with test. gets TESTE.
    INSTANCIA instancia = url.indexOf("/teste/") < 0 && url.indexOf("localhost") < 0 && url.indexOf("test.") < 0 ? INSTANCIA.PRODUCAO : INSTANCIA.TESTE;
    // init
    try {
      // If the first init throws, a localhost URL retries as PRODUCAO and any other URL retries
      // with the same instance. A second failure propagates to the caller.
      Init.init(false, instancia);
    } catch (Exception e) {
      if (url.indexOf("localhost") >= 0)
        instancia = INSTANCIA.PRODUCAO;
      Init.init(false, instancia);
    }
  }

  /* (non-Javadoc)
   * @see telnovo.web.RestServlet#freeResourcesOnException()
   */
  @Override
  public void freeResourcesOnException() {
    // The transaction is rolled back before unlockAll is called.
    DB.rollbackTransaction();
    DBLock.unlockAll();
  }

  @Override
  protected String timeZoneSessionAttribute() {
    return "mun_timezone";
  }
}
