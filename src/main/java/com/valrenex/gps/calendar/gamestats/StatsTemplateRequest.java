/*
 * Fetches a statistics template by file name from the server's getFile endpoint and parses the
 * JSON response into a Template with Gson.
 */
package com.valrenex.gps.calendar.gamestats;

import com.valrenex.gps.calendar.model.stats.Template;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.commons.lang3.StringUtils;

public class StatsTemplateRequest extends TokKnoxApiRequest<Template> {

  private static final String API_NAME = "getFile";
  
  private String name;
  
  /**
   * A null or blank name fails here, before any request can be issued.
   */
  public StatsTemplateRequest(String name) {
    super(Template.class);
    if (StringUtils.isBlank(name)) {
      throw new IllegalArgumentException("Must supply the name of the template");
    }
    this.name = name;
  }

  /* (non-Javadoc)
   * @see com.valrenex.tokknox.robospice.TokKnoxApiRequest#buildRequest(com.squareup.okhttp.Request.Builder)
   */
  @Override
  protected void buildRequest(Request.Builder builder) {
    // For a name n, the URL is the server base URL followed by getFile?fileName=n, with the name
    // inserted exactly as given.
    builder.url(String.format(
        "%s%s?fileName=%s",
        serverBaseUrl,
        API_NAME,
        name));
  }

  /* (non-Javadoc)
   * @see com.valrenex.tokknox.robospice.TokKnoxApiRequest#loadDataFromNetwork()
   */
  @Override
  public Template loadDataFromNetwork() throws Exception {
    Response response = executeRequest();
    Template template = 
        getGson().fromJson(response.body().charStream(), Template.class);
    // A template with no sections makes the request fail instead of returning something that would
    // build no cards.
    if (template.size() == 0) {
      throw new Exception(
          "Statistics template with ID " + name + " does not contain any section!");
    }
    return template;
  }
}
