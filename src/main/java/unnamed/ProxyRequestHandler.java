/*
 * Answers the requests that a local proxy serves for its own host. handleRequest branches on the
 * request path. The root path covers the main page, generated files such as the PAC script and the
 * search description, built-in images and styles, the HTML validator, and option commands. Folder
 * prefixes cover the documentation, the proxy setup pages, search, the history, mirror and update
 * report browsers, and bookmark files. Query strings go through parseQuery, which always adds an
 * isReload entry, so a parameter count of one means an empty query. Root requests that leave their
 * branch without sending anything reach the final redirect to the proxy's own root page.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Besides the handler it inherits, its only state is the shared settings, so each request is
 * handled from the request location, the request headers and those settings alone.
 */
public final class ProxyRequestHandler extends RequestProcessor
{
  /** settings */
  private final static Settings settings = Settings.instance;



  /** The certificate of the local authority that signs the TLS listener's host certificates. */
  static File certificateFile()
  {
          // dataDir is read again on each call, so a changed data directory is picked up by the
          // next request for the certificate.
          File directory = new File( Settings.instance.dataDir, "config/certificate/" );
          return new File( directory, "MM3-WebAssistant.cer" );
  }


  /** The folder of an archive's search index (public: the index stand-in in stubs/ reads it too). */
  public static File searchFolder( final File archive )
  {
    // Fixed relative path below the archive folder; buildStatisticPage reads meta.txt and the
    // word, table, domain and url files from here.
    return new File( archive, "mm3tools/www.de/WebAssistant/search/" );
  }


  /** <p>Creates a new ProxyRequestHandler.</p> */
  ProxyRequestHandler( final RequestHandler handler )
  {
    // Every response in this class is written through this handler: its send methods, its response
    // field, writeResponse and its output stream.
    super( handler );
  }



  /**
   * Each branch either sends a complete response and returns, or drops through to a later branch.
   * In the root branch, anything left unanswered falls through the prefix checks to the final
   * redirect. reload is passed only to the proxy setup pages.
   */
  @Override
  public final void handleRequest( boolean reload ) throws IOException
  {
    final HostInfo host  = handler.location;
    final String   path  = host.getPath();
    // Not final, because an extension split off below shortens it, and the later command checks
    // then see the shortened name.
    String         page  = host.getPage();



    /* request to the root folder of the local proxy */
    if ( "/".equals( path ) )
    {
      // Always holds at least the isReload entry that parseQuery adds, so size() == 1 means the
      // query carried no parameters.
      final ParameterMap params = parseQuery( host.getQuery() );

      /*****************/
      /*** MAIN-PAGE ***/
      /*****************/

      if ( page == null  &&  params.size() == 1 )
      {
        // Reached only with no page name and an empty query, because the single entry is isReload.
        handler.sendHtml( HtmlPages.mainPage() );
        return;
      }

      if ( page != null )
      {
        /* tool pages are redirected to their folder */
        if ( "documentation".equals( page )  ||
             "search".equals( page )  ||
             "history".equals( page )  ||
             "mirror".equals( page )  ||
             "update".equals( page )  ||
             "proxyConfiguration".equals( page ) )
        {
          final StringBuilder url = new StringBuilder(200);
          url.append( "http://" );
          settings.appendHost( url );
          url.append( '/' ).append( page ).append( '/' );

          handler.sendRedirect( url );
          return;
        }

        /* Proxy Auto-Configuration (PAC) file */
        if ( "proxy.pac".equals( page ) )
        {
          // PAC script that sends every URL through this proxy's own host and port, in the form
          // that appendHost writes.
          final StringBuilder content = new StringBuilder( 75 );
          content.append( "function FindProxyForURL(url,host){\nreturn 'PROXY " );
          settings.appendHost( content );
          content.append( "';\n}" );

          // The bytes are encoded in the same charset that is declared to the client.
          handler.sendStatusBytes( 200,
            content.toString().getBytes("ISO-8859-1"),
            "application/x-ns-proxy-autoconfig", "ISO-8859-1" );
          return;
        }

        /* OpenSearch description document for the search fields of browsers */
        if ( "searchPlugin.xml".equals( page ) )
        {
          // Both URL templates point back at /search/. q= carries the term with a trailing
          // wildcard, and suggestions= asks for the suggestion list that buildSearchResult returns
          // instead of a result page.
          final StringBuilder content = new StringBuilder( 1000 );
          content.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" )
                 .append( "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">\n" )
                 .append( " <ShortName>MM3-WebAssistant</ShortName>\n" )
                 .append( " <Image height='16' width='16' type='image/vnd.microsoft.icon'>http://" );
          settings.appendHost( content );
          content.append( "/favicon.ico</Image>\n" )
                 .append( " <Developer>MM3Tools</Developer>\n" )
                 .append( " <Contact>" ).append( settings.supportEmail() ).append( "</Contact>\n" )
                 .append( " <InputEncoding>UTF-8</InputEncoding>\n" )
                 .append( " <Url type='text/html' template='http://" );
          settings.appendHost( content );
          content.append( "/search/?q={searchTerms}*' />\n" )
                 .append( " <Url type='application/x-suggestions+json' template='http://" );
          settings.appendHost( content );
          content.append( "/search/?suggestions={searchTerms}' />\n" )
                 .append( " <SyndicationRight>limited</SyndicationRight>\n" )
                 .append( "</OpenSearchDescription>" );

          handler.sendStatusBytes( 200, content.toString().getBytes("UTF-8"),
            "application/opensearchdescription+xml", "UTF-8" );
          return;
        }

        /** <p>Certificate Authority</p> */
        if ( "MM3-WebAssistant.cer".equals( page ) )
        {
          // Written by hand rather than through sendStatusBytes so that the certificate MIME type
          // and a closing connection can be set. When the file is absent, the method returns
          // without writing any response.
          File file      = certificateFile();

          if ( file.isFile() )
          {
            byte[] content = Files.readAllBytes( file.toPath() );

            // Content-Length is taken from the bytes read, and the headers go out through
            // writeResponse before the body is written; the body write must come second.
            HttpResponse response   = new HttpResponse(200);
            response.setConnection( "close" );
            response.setLength( content.length );
            response.setContentType( "application/x-x509-ca-cert", null );
            handler.response = response;

            handler.writeResponse();

            handler.outputStream.write( content );
            handler.outputStream.flush();
          }
          return;
        }

        /* split off the file extension */
        String extension = null;
        // Because the test is lastDot > 0, a name that starts with a dot, such as .png, keeps no
        // extension. Example: config.html gives extension html and page config, so it later
        // matches the config command.
        int  lastDot = page.lastIndexOf( '.' );

        if ( lastDot > 0 )
        {
          extension = page.substring( lastDot + 1 ).toLowerCase();
          page      = page.substring( 0, lastDot );
        }

        // Image and style names that the helpers reject fall through to the page checks below,
        // using the stripped page name.
        if ( "png".equals( extension ) )
        {
          if ( serveImage( page ) ) return;
        }
        else if ( "css".equals( extension ) )
        {
          if ( serveStyle( page ) ) return;
        }
        else if ( "ico".equals( extension )  &&  "favicon".equals(page)  &&  ImageResources.favicon != null )
        {
          // Served only once the favicon bytes are loaded; otherwise the request goes on to the
          // command handling.
          handler.sendBytes( ImageResources.favicon, "image/vnd.microsoft.icon" );
          return;
        }

        /** <p>Surf-Sets</p> */
        if ( "surfSet".equals( page ) )
        {
          handler.sendHtml( buildSurfSetPage() );
          return;
        }

        /** <p>HTML-Validator</p> */
        if ( "htmlValidator".equals( page ) )
        {
          // A configured custom page replaces the built-in validator entirely, whatever the query
          // holds.
          if ( CustomPages.validator != null )
          {
            handler.sendHtml( CustomPages.validator );
            return;
          }

          String message = null;
          String url     = host.getFormQuery();
          String loadUrl = "";
          String charset = "UTF-8";

          if ( url != null )
          {
            url = decodePercent( url );
            if ( url.startsWith( "url=" ) ) url = url.substring(4);
            url = url.trim();
            if ( url.isEmpty() )  url = null;
          }

          if ( url == null )
          {
            message = Messages.get(422);
            url     = "http://";
          }
          else
          {
            try
            {
              // The target is fetched directly with the handler's roots and default file. connect,
              // sendRequest and readHeaders run in that order before connected is checked.
              HostInfo targetHost = new HostInfo( url );

              RequestContext context = new RequestContext( targetHost, handler.config.roots, null, handler.config.defaultFile, 0, null );
              context.connect();
              context.sendRequest();
              context.readHeaders();
              if ( context.connected )
              {
                message = "";
                ProbeRequest probe   = new ProbeRequest();
                // Reads the whole response body, up to the closing of the connection.
                probe.read( context.input, "close" );

                /* the loaded body is run through the filters */
                try
                {
                  // The body passes through a new FilterChain for the target host and the
                  // handler's configuration; apply, process and finish are called in that order
                  // before the text is read.
                  FilterChain   filters  = new FilterChain( null );
                  ResponseBody bodyText = probe.body();
                  filters.apply( bodyText, targetHost, handler.config );
                  filters.process();
                  filters.finish();

                  loadUrl = bodyText.toString();
                  // The validator page then uses the fetched page's declared charset; otherwise it
                  // stays UTF-8.
                  if ( bodyText.hasCharset() ) charset = bodyText.charset;
                }
                catch ( Exception e )
                {
                  // A filter failure replaces the markup with a fixed notice but keeps the empty
                  // message, so the page still renders.
                  loadUrl = "html is not validate";
                }
              }
              else
              {
                // Not connected: message 421, followed by a link to the target with both the href
                // and the text escaped for HTML.
                message = Messages.get(421) +
                  "<br />" +
                  "<a href='" + HtmlPages.escapeHtml( targetHost.toString() ) + "'>" + HtmlPages.escapeHtml( url ) + "</a>";
              }
            }
            catch ( Exception e )
            {
              // Any failure between parsing the address and reading the headers shows message 422;
              // filter failures are handled in the inner catch instead.
              message = Messages.get( 422 );
            }
          }

          /* send html page */
          StringBuilder html = HtmlPages.validatorStart( charset, message, url );
          html.append( loadUrl ).append( "</div>" );
          HtmlPages.appendFooter( html, "/", "/" );

          byte[] data;
          try
          {
            // Encoded in the fetched page's charset so the embedded markup keeps its characters.
            // An unknown charset name throws, and then the platform default is used with null
            // passed as the charset.
            data = html.toString().getBytes( charset );
          }
          catch ( Exception e )
          {
            charset = null;  /* platform default charset */
            data    = html.toString().getBytes();
          }
          handler.sendStatusBytes( 200, data, "text/html", charset );
          return;
        }
      }

      /**************************/
      /***  OPTIONS, COMMANDS  ***/
      /**************************/
      int pageType = "config".equals(page) ? 0 : "firefox".equals(page) ? 1 : 2;

      // A general page whose only entry is isReload carries no command, so control leaves the root
      // branch and ends in the final redirect. The config and firefox pages are built even without
      // parameters.
      if ( pageType >= 2  &&  params.size() <= 1 )
      {
        /* no command to process */
      }
      else if ( params.has( "exit" ) )
      {
        // The reply is sent before the JVM stops; nothing after System.exit runs.
        handler.sendHtml( "Exit" );
        System.exit(0);
      }
      else
      {
        String choice;
        // output stays null for GUI commands, so those requests send nothing here and reach the
        // final redirect to the root page.
        String output = null;

        /* GUI (Graphical User Interface) */
        if ( (choice = params.get("gui",null)) != null )
        {
          // GUI commands act only when the log sink is the main window and are ignored otherwise.
          // The option dialog is queued on the Swing event thread with invokeLater, while the
          // other three calls run directly on this request thread.
          final LogSink sink = LogSink.instance;
          if ( sink instanceof MainFrame )
          {
            final MainFrame owner = (MainFrame)sink;
            if ( "option".equals(choice) )
            {
              SwingUtilities.invokeLater( new OptionDialogTask(owner) );
            }
            else if ( "surfSet".equals(choice) )
            {
              owner.showSurfSet();
            }
            else if ( "mainMenu".equals(choice) )
            {
              owner.showMain(true);
            }
            else if ( "mirror".equals(choice) )
            {
              owner.showMirror();
            }
          }
        }
        else if ( params.has("version") )
        {
          // Result page that shows the version text.
          output = HtmlPages.resultPage( new StringBuilder( 38 )
            .append( "MM3-WebAssistant " ).append( AppSettings.version )
            .append( " 2017" ) );
        }
        else if ( params.has("help") )
        {
          output = HelpPage.render( true );
        }
        /* ------------- */
        /*** HTML-PAGE ***/
        /* ------------- */
        else
        {
          final OptionsPage optionsPage = new OptionsPage( params );
          final Map         changes     = new LinkedHashMap<>();
          // null when no main window exists; the GUI updates below are then skipped.
          final MainFrame   owner       = LogSink.instance instanceof MainFrame ? (MainFrame)LogSink.instance : null;

          /* change of the active surf set */
          if ( optionsPage.params.has( "surfSet" ) )
          {
            String surfSetName;
            int    surfSetIndex;
            // A surf set is switched only when the feature is enabled, the parameter has a value
            // and that value names a known set. The change flag is true only when that name
            // differs from the active one.
            if ( AppSettings.surfSetsEnabled  &&
                 (surfSetName = optionsPage.params.get( "surfSet", null )) != null  &&
                 (surfSetIndex = settings.surfSets.indexOf( surfSetName )) >= 0 )
            {
              changes.put( "surfSet", new OptionChange(
                !surfSetName.equals( settings.proxySettings.surfSetName ), surfSetName ) );
              settings.selectSurfSet( settings.surfSets.get( surfSetIndex ) );
              if ( owner != null )
              {
                owner.selectSurfSet( settings.surfSets.get( surfSetIndex ) );
              }
            }
            else
            {
              // Otherwise the change entry records the still-active name and is marked as
              // unchanged.
              changes.put( "surfSet", new OptionChange( false, settings.proxySettings.surfSetName ) );
            }
            // Removed before the option parsers receive the map.
            optionsPage.params.remove( "surfSet" );
          }
          // Read after the possible switch, so the parsers and the page use whatever proxySettings
          // the selection left in place.
          optionsPage.proxySettings = settings.proxySettings;

          if ( optionsPage.params.has( "update" ) )
          {
            // Runs only when an update is pending. With a window, it goes through the update
            // button's click; without one, applyUpdate is called directly.
            if ( optionsPage.proxySettings.pendingUpdate != null )
            {
              if ( owner != null )
              {
                owner.updateButton.doClick();
              }
              else
              {
                optionsPage.proxySettings.applyUpdate();
              }
            }
            optionsPage.params.remove( "update" );
          }

          // The two parsers take the remaining parameters together with the changes map, which
          // appendOptionsPage later renders. Storing the proxy settings and saving the general
          // settings follow, in that order.
          GeneralOptionParser.apply( optionsPage.params, changes, settings );
          ProxyOptionParser.apply( optionsPage.params, changes, optionsPage.proxySettings );
          optionsPage.proxySettings.store();
          settings.save();

          if ( owner != null )
          {
            owner.enabledCheckBox.setSelected( settings.online );
            owner.showSettings( optionsPage.proxySettings );
            LogSink sink;
            // The log view is refreshed only when one of these display or logging keys appears in
            // changes.
            if ( GeneralOptionParser.containsAny( changes,
                   new String[] { "isDisplayStatistic", "isDisplayProtocol", "isLogBrowser", "isLogPrefetch",
                                  "isLogError", "isClientServerFrame" } )  &&
                 (sink = LogSink.instance) instanceof MainFrame )
            {
              ((MainFrame)sink).updateLogView();
            }
          }

          // Static fields, so these view choices persist across requests and are shared by every
          // client. Each one keeps its old value when its parameter is absent.
          OptionsPage.viewArchival    = optionsPage.params.get( "viewArchival", OptionsPage.viewArchival );
          OptionsPage.viewAdvertising = optionsPage.params.get( "viewAdvertising", OptionsPage.viewAdvertising );
          OptionsPage.viewSession     = optionsPage.params.get( "viewSession", OptionsPage.viewSession );

          // Opens the document and its head; the append method chosen by pageType continues the
          // same builder.
          optionsPage.html = new StringBuilder( 16000 )
            .append( "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='expires' content='0' /><meta http-equiv='cache-control' content='no-cache' /><meta http-equiv='pragma' content='no-cache' /><link href='/favicon.ico' rel='shortcut icon' />" );

          switch ( pageType )
          {
            case 0:
                 optionsPage.appendConfigPage();
                 break;
            case 1:
                 optionsPage.appendFirefoxPage();
                 break;
            default:
                 optionsPage.appendOptionsPage( changes );
                 break;
          }

          output = optionsPage.html.toString();

          String query;
          int    index;
          if ( params.has("url")  &&  (index = (query = host.getQuery()).indexOf("url=")) != -1 )
          {
            handler.sendRedirect( query.substring(index+4) );
            return;
          }
        }

        // A null output drops out of the root branch into the final redirect.
        if ( output != null )
        {
          handler.sendHtml( output );
          return;
        }
      }
    }

    /********************/
    /*** SYSTEM FILES ***/
    /********************/

    if ( path.startsWith( "/documentation/" ) )
    {
      // The documentation folder gets the built-in icon as well, before any file lookup.
      if ( "favicon.ico".equals( page )  &&  ImageResources.favicon != null )
      {
        handler.sendBytes( ImageResources.favicon, "image/vnd.microsoft.icon" );
        return;
      }

      String filePath = host.path();
      // "/documentation" is 14 characters, so the leading slash is kept: /documentation/a/b.html
      // resolves as /a/b.html below docDir.
      File   file     = new File( settings.docDir, filePath.substring( 14 ) );
      // Only regular files whose canonical path lies inside docDir are served, so ../ segments
      // cannot reach files outside it.
      if ( file.isFile()  &&  isWithin( settings.docDir, file ) )
      {
        // openFile prepares the response headers; the body is then taken from cachedEntry, either
        // as text or streamed.
        handler.response = handler.cachedEntry.openFile( file, "close" );

        /* HTML pages get an info bar link and the current local host and port */
        if ( filePath.endsWith(".html") )
        {
          ResponseBody  bodyText = handler.cachedEntry.body();
          String text      = bodyText.toString();

          // The language is detected only from a marker found within the first 1500 characters:
          // English gives 0 and German gives 1. A marker at index 0 does not count.
          int    index  = text.indexOf( "en, English" );
          int    language     = -1;  /* content language */

          if ( index > 0  &&  index < 1500 )
          {
            language = 0;
          }
          else
          {
            index = text.indexOf( "de, German" );
            if ( index > 0  &&  index < 1500 )
            {
              language = 1;
            }
          }

          index = filePath.indexOf( "/" + AppSettings.langCode + '/' );
          // The info bar is added when the path has no /<langCode>/ folder, or when the detected
          // language matches the user's locale. A page in a language folder whose language is
          // undetected gets no bar.
          if ( index == -1  ||  language != -1 && ( settings.isEnglishLocale() ? language == 0 : language == 1 ) )
          {
            /* insert the info bar */
            StringBuilder output  = new StringBuilder( text.length() + 500 );
            // Expects the page to contain </head> and a literal <body> tag; the styles go just
            // before </head>.
            int  headEnd  = text.indexOf( "</head>" );
            output.append( text.substring( 0, headEnd ) )
                  .append( "<style type='text/css'>\n" )
                  .append( "#infobar{text-decoration:none;color:#000;background:#ffffe1;display:block;}\n" )
                  .append( "#infobar:hover{background:#f07746;text-decoration:none;}\n" )
                  .append( "#infobar dfn{font-style:normal;font-weight:normal;color:#666;white-space:nowrap;}\n" )
                  .append( "#infobar{padding:.45em .3em .45em 2em;}\n" )
                  .append( "</style>\n" );

            // +6 skips the six characters of <body>, so the link comes right after the opening
            // tag.
            index = text.indexOf("<body>") + 6;
            output.append( text.substring( headEnd, index ) )
                  .append( "\n<a id='infobar' href='http://" ).append( settings.homeHost() )
                  .append('/').append( Views.langDirs[settings.langIndex] );

            // Edition 4 links to a different page name on the home host by adding this suffix.
            if ( AppSettings.edition == 4 )
            {
              output.append( "-MM3-WebAssistant-Proxy-Offline-Browser-Professional" );
            }
            output.append( ".html'>" ).append( Messages.get(7) ).append( "</a>\n" )
                  .append( text.substring( index ) );

            text = output.toString();
          }

          // Every occurrence of the default address and of the text 8080 is replaced with the
          // configured values, so links in the documents point at the running listener.
          if ( !"127.0.0.1".equals( settings.bindAddress )  ||  settings.port != 8080 )
          {
            String replaced = text;
            if ( !"127.0.0.1".equals( settings.bindAddress ) )
            {
              replaced = replaced.replaceAll( "127.0.0.1", settings.bindAddress );
            }
            if ( settings.port != 8080 )
            {
              replaced = replaced.replaceAll( "8080", Integer.toString( settings.port ) );
            }
            text = replaced;
          }

          // Re-encoded in the page's own charset, or ISO-8859-1 when none is known. The length is
          // set again because the text may have changed, and it must be set before the headers are
          // written.
          String  charset = bodyText.charset;
          if ( charset == null ) charset = "ISO-8859-1";
          byte[]  bytes = text.getBytes( charset );
          handler.response.setLength( bytes.length );

          handler.writeResponse();
          handler.outputStream.write( bytes );
          handler.outputStream.flush();
        }
        else
        {
          // Non-HTML files: the headers first, then the cached body streamed as it is.
          handler.writeResponse();
          handler.cachedEntry.writeTo( handler.outputStream );
        }
        return;
      }

      // In edition 1, missing pages of the one browser family are redirected to the same page with
      // the other family's name segment.
      if ( AppSettings.edition == 1  &&  filePath.endsWith(".html")  &&
           ( filePath.indexOf("EdgeChromeOperaLan") != -1  ||  filePath.indexOf("EdgeChromeOperaDialUp") != -1 ) )
      {
        String newPath  = filePath.replace( "EdgeChromeOpera", "InternetExplorerWindows" );

        StringBuilder  url  = new StringBuilder( 200 );
        url.append( "http://" );
        settings.appendHost( url );
        url.append( newPath );
        handler.sendRedirect( url );
        return;
      }

      /* index page of the same folder */
      int pos = filePath.lastIndexOf( '/' );
      if ( pos != -1 )
      {
        // Example: /documentation/a/b.html gives /documentation/a/index.html, which is checked as
        // /a/index.html below docDir.
        String indexPath = filePath.substring( 0, pos+1 ) + "index.html";

        if ( new File( settings.docDir, indexPath.substring( 14 ) ).isFile() )
        {
          StringBuilder  url  = new StringBuilder( 200 );
          url.append( "http://" );
          settings.appendHost( url );
          url.append( indexPath );
          handler.sendRedirect( url );
          return;
        }
      }

      /* same path on the homepage host */
      handler.sendRedirect( "http://" + settings.homeHost() + filePath.substring( 14 ) );
    }

    /*********************************/
    /*** BROWSER PROXY SETUP PAGES ***/
    /*********************************/
    else if ( path.startsWith( "/proxyConfiguration/" ) )
    {
      if ( host.startsWithPath("/proxyConfiguration/") )
      {
        int     type   = -1;

        // The numbers follow what proxyConfigPage expects and are not in name order; the family's
        // DialUpOffline page gets 7 and its DialUpOnline page gets 6.
        if ( page == null )
        {
          type = 1;
        }
        else if ( "Browser".equals(page) )
        {
          type = 2;
        }
        else if ( "Firefox".equals(page) )
        {
          type = 3;
        }
        else if ( "OperaClassic".equals(page) )
        {
          type = 4;
        }
        else if ( "EdgeChromeOperaLan".equals(page) )
        {
          type = 5;
        }
        else if ( "EdgeChromeOperaDialUpOffline".equals(page) )
        {
          type = 7;
        }
        else if ( "EdgeChromeOperaDialUpOnline".equals(page) )
        {
          type = 6;
        }
        else if ( "InternetExplorerWindowsLan".equals(page) )
        {
          type = 8;
        }
        else if ( "InternetExplorerWindowsDialUpOffline".equals(page) )
        {
          type = 9;
        }
        else if ( "InternetExplorerWindowsDialUpOnline".equals(page) )
        {
          type = 10;
        }
        else if ( "SafariLan".equals(page) )
        {
          type = 11;
        }
        else if ( "SafariDialUpOffline".equals(page) )
        {
          type = 12;
        }
        else if ( "SafariDialUpOnline".equals(page) )
        {
          type = 13;
        }

        if ( type != -1 )
        {
          handler.sendHtml( HtmlPages.proxyConfigPage( type, reload ) );
          return;
        }
      }
      // An unknown page name goes back to the setup folder's index.
      handler.sendRedirect( "/proxyConfiguration/" );
    }

    /**************/
    /***  TOOLS ***/
    /**************/

    /* search engine */
    else if ( path.startsWith("/search/") )
    {
      // In order of precedence: the custom page, then the disabled notice, then the statistic
      // page, then a search or suggestion result.
      final String content = CustomPages.search != null ? CustomPages.search :
        AppSettings.searchDisabled
          ? HtmlPages.messagePage( 637, Views.searchView, null, 382, "/" )
          : "statistic".equals(page)  ? buildStatisticPage() : buildSearchResult( host );
      handler.sendHtml( content );
    }

    /* download history */
    else if ( path.startsWith("/history/") )
    {

      // A configured custom page overrides the history browser, even in read-only mode.
      if ( CustomPages.history != null )
      {
        handler.sendHtml( CustomPages.history );
        return;
      }

      if ( AppSettings.readOnly )
      {
        handler.sendHtml( HtmlPages.messagePage( 404, Views.historyView, "urlHistory", 385, "/" ) );
        return;
      }

      // The folder path after the prefix is URL-decoded; if decoding fails, the encoded text is
      // kept.
      String currentDir = host.getPath().substring( "/history/".length() );
      try
      {
        currentDir = URLDecoder.decode( currentDir, "UTF-8" );
      }
      catch ( Exception r )
      {
        /* wrong path structure */
      }
      boolean root = "".equals( currentDir );
      // Apart from the root, only folders under offline or online can be browsed, and the resolved
      // folder must lie inside report/history. Anything else resets to the root, which the final
      // redirect then opens.
      if ( !root && !currentDir.startsWith("offline") && !currentDir.startsWith("online")  ||
           !isWithin( new File( settings.dataDir, "report/history/" ),
                      new File( settings.dataDir, "report/history/" + currentDir ) ) )
      {
        currentDir = "";
      }
      else
      {
        final HistoryView view      = new HistoryView();
        File    dir  = new File( settings.dataDir, "report/history/" + currentDir );
        final String      entryName = host.getPage();

        /* folder view */
        if ( entryName == null )
        {
          // An existing folder, or the root, is listed. Otherwise the path moves up one level and
          // the final redirect follows.
          if ( dir.isDirectory() || "".equals(currentDir) )
          {
            handler.sendHtml( view.render( currentDir, dir ) );
            return;
          }

          /* go up one level */
          int    index  = currentDir.lastIndexOf( '/', currentDir.length() - 2 );
          currentDir    = index > 0 ? currentDir.substring(0,index+1) : "";
        }
        /* single entry */
        else
        {
          File file;

          String uri = currentDir;
          String name = entryName;
          try
          {
            name = URLDecoder.decode( name, "UTF-8" );
          }
          catch ( Exception r )
          {
            /* wrong path structure */
          }
          uri += name;

          // At the root, entry names stand for the logger's own folders. Only online also moves
          // currentDir, so the redirect then opens that folder.
          if( root )
          {
            if ( "offline".equals(name) )
            {
              file = Logger.offlineDir;
            }
            else if ( "fileNotFound".equals(name) )
            {
              file = Logger.fileNotFoundDir;
            }
            else if ( "online".equals(name) )
            {
              currentDir= "online/";
              file      = Logger.onlineDir;
            }
            else
            {
              // Any other name at the root resolves to the root report folder itself.
              file      = dir;
            }
          }
          else
          {
            file = new File( dir, name );
            // An entry that resolves outside the current folder sends the client back to that
            // folder.
            if ( !isWithin( dir, file ) )
            {
              handler.sendRedirect( "/history/" + currentDir );
              return;
            }
            // For a folder, currentDir points into it, so the final redirect opens that folder.
            if ( file.isDirectory() ) currentDir = uri + '/';
          }

          ParameterMap params = parseQuery( host.getQuery() );
          if ( root  &&  "offline".equals(name)  &&  params.has("url") )
          {
            /* the address is the rest of the query after "url=", also where url isn't the first parameter */
            String  testUrl  = host.getQuery().substring( ( "&" + host.getQuery() ).indexOf( "&url=" ) + 4 );
            Logger.instance.record( testUrl );
            String output   = HtmlPages.offlinePage( testUrl );
            handler.sendHtml( output );
            return;
          }

          if ( file.isFile() )
          {
           // A report request deletes the file and then falls through to the redirect to the
           // current folder.
           if ( params.has("report") )
           {
            file.delete();
           }
           else
           {
            if ( params.has("load") )
            {
              // Root entries are loaded under history/<name>/, and other entries under
              // history/<currentDir> with their own name.
              FileLoader   loader = new FileLoader( handler.config, this, 379 );
              if ( root )
              {
                loader.loadHistory( file, "history/" + name + "/", null );
              }
              else
              {
                loader.loadHistory( file, "history/" + currentDir, name );
              }
              return;
            }

            // The fileNotFound report gets an empty view instead of its file content.
            if ( "fileNotFound".equals(uri) )
            {
              handler.sendHtml( view.renderEmpty() );
              return;
            }

            String output = view.render( currentDir, name, "&amp;file=history/" + uri, file,
              handler.config.defaultFile, params );
            handler.sendHtml( output );
            return;
           }
          }
        }
      }

      /* go the way up to the parent folder (to overview) */
      handler.sendRedirect( "/history/" + currentDir );
    }

    /* mirror tool */
    else if ( path.startsWith("/mirror/") )
    {

      /* user defined page */
      if ( CustomPages.mirror != null )
      {
        handler.sendHtml( CustomPages.mirror );
        return;
      }

      if ( AppSettings.readOnly )
      {
        handler.sendHtml( HtmlPages.messagePage( 286, Views.mirrorView, null, 384, "/" ) );
        return;
      }

      // Decoded in the same way as the history path; if decoding fails, the encoded text is kept.
      String currentDir = host.getPath().substring( "/mirror/".length() );
      try
      {
        currentDir = URLDecoder.decode( currentDir, "UTF-8" );
      }
      catch ( Exception r )
      {
        /* wrong path structure */
      }

      final MirrorView view      = new MirrorView();
      File             dir  = new File( settings.dataDir, "report/mirror/" + currentDir );
      // A folder that resolves outside report/mirror sends the client to the mirror root.
      if ( !isWithin( new File( settings.dataDir, "report/mirror/" ), dir ) )
      {
        handler.sendRedirect( "/mirror/" );
        return;
      }
      final ParameterMap params = parseQuery( host.getQuery() );
      final String     entryName = host.getPage();

      /* folder view */
      if ( entryName == null )
      {
        // An existing folder, or the root, is listed. Otherwise the path moves up one level, with
        // the same arithmetic as the history browser.
        if ( dir.isDirectory() || "".equals(currentDir) )
        {
          handler.sendHtml( view.render( currentDir, dir ) );
          return;
        }

        /* go up one level */
        int    index  = currentDir.lastIndexOf( '/', currentDir.length() - 2 );
        currentDir    = index > 0 ? currentDir.substring(0,index+1) : "";
      }
      /* single entry */
      else
      {
        String uri = currentDir;
        String name = entryName;
        try
        {
          // The inner assignment stores the decoded name first, so if toFileName throws, name
          // still holds the decoded form.
          name = RequestContext.toFileName( name = URLDecoder.decode( name, "UTF-8" ) );
        }
        catch ( Exception r )
        {
          /* wrong path structure */
        }
        uri += name;

        File file = new File( dir, name );
        if ( !isWithin( dir, file ) )
        {
          // An entry outside the current folder sends the client back to that folder.
          handler.sendRedirect( "/mirror/" + currentDir );
          return;
        }

        if ( file.isDirectory() )
        {
          // currentDir points into the folder, so the final redirect opens it.
          currentDir = uri + '/';
        }
        else if ( file.isFile() )
        {
         if ( params.has("report") )
         {
          // Deletes the report and falls through to the redirect to the current folder.
          file.delete();
         }
         else
         {
          if ( params.has("load") )
          {
            // Loads the report under the /mirror/<currentDir> prefix with the entry's name.
            FileLoader  loader = new FileLoader( handler.config, this, 378 );
            loader.loadHistory( file, "/mirror/" + currentDir, name );
            return;
          }

          // Entries under fileNotFound/ use the missing-file view; all other entries use the
          // normal one.
          if ( currentDir.startsWith("fileNotFound/") )
          {
            handler.sendHtml( view.renderMissing( currentDir, name, "&amp;file=mirror/"+uri,
              file, handler.config.defaultFile, params ) );
          }
          else
          {
            handler.sendHtml( view.render( currentDir, name, "&amp;file=mirror/"+uri,
              file, handler.config.defaultFile, params ) );
          }
          return;
         }
        }
      }

      /* go the way up to the parent folder (to overview) */
      handler.sendRedirect( "/mirror/" + currentDir );
    }

    /* update reports */
    else if ( path.startsWith("/update/") )
    {

      /* user defined page */
      if ( CustomPages.update != null )
      {
        handler.sendHtml( CustomPages.update );
        return;
      }

      if ( AppSettings.readOnly )
      {
        handler.sendHtml( HtmlPages.messagePage( 148, Views.updateView, null, 383, "/" ) );
        return;
      }

      // Decoded in the same way as the other report paths; if decoding fails, the encoded text is
      // kept.
      String currentDir= host.getPath().substring( "/update/".length() );
      try
      {
        currentDir = URLDecoder.decode( currentDir, "UTF-8" );
      }
      catch ( Exception r )
      {
        /* wrong path structure */
      }

      final UpdateView view = new UpdateView();
      File      dir       = new File( settings.dataDir, "report/update/" + currentDir );
      // A folder that resolves outside report/update sends the client to the update root.
      if ( !isWithin( new File( settings.dataDir, "report/update/" ), dir ) )
      {
        handler.sendRedirect( "/update/" );
        return;
      }
      QueryParams params  = parseQuery( host.getQuery() );
      String    entryName = host.getPage();

      /* folder view */
      if ( entryName == null )
      {
        // An existing folder, or the root, is listed with the query parameters. Otherwise the path
        // moves up one level.
        if ( dir.isDirectory() || "".equals(currentDir) )
        {
          handler.sendHtml( view.render( currentDir, dir, params ) );
          return;
        }

        /* go up one level */
        int    index  = currentDir.lastIndexOf( '/', currentDir.length() - 2 );
        currentDir    = index > 0 ? currentDir.substring(0,index+1) : "";
      }
      /* single entry */
      else
      {
        // Unlike the history and mirror browsers, uri does not get the name appended here, so both
        // are joined where they are used.
        String uri  = currentDir;
        String name = entryName;
        try
        {
          name = URLDecoder.decode( name, "UTF-8" );
        }
        catch ( Exception r )
        {
          /* wrong path structure */
        }

        File file = new File( dir, name );
        if ( !isWithin( dir, file ) )
        {
          handler.sendRedirect( "/update/" + currentDir );
          return;
        }

        if ( file.isDirectory() )
        {
          // currentDir points into the folder, so the final redirect opens it.
          currentDir = uri + name + '/';
        }
        else if ( file.isFile() )
        {
          // Entries under fileNotFound/ are always shown, whatever the command parameters.
          if ( uri.startsWith("fileNotFound/") )
          {
            handler.sendHtml( view.render( currentDir, name, "&amp;file=update/"+uri + name, file,
              handler.config.defaultFile, params ) );
            return;
          }

          // archiv and report can be combined: the archive is removed first, then the report file.
          // Afterwards, a pending update is applied, and the request ends in the redirect to the
          // folder.
          if ( params.has("archiv")  ||  params.has("report") )
          {
            /* delete the saved archive of the update */
            if ( params.has("archiv") )
            {
             try
             {
              HistoryReader  reader = new HistoryReader();
              // The archive name comes from the report's updateArchiv entry. The folder's contents
              // are deleted, then the folder itself; any failure along the way is ignored.
              if ( reader.read( file ) )
              {
                String  archivName = reader.params.get( "updateArchiv", null );
                if ( archivName != null )
                {
                  ArchiveTools  at = new ArchiveTools();
                  File folder = at.findArchive( settings.dataDir, archivName );
                  deleteRecursively( folder );
                  folder.delete();
                }
              }
             }
             catch ( Throwable ta ) { /* damaged report file or cannot delete files */ }
            }

            if ( params.has("report") )
            {
              file.delete();
            }

            // With a window, the update runs through the update button's click; without one,
            // applyUpdate is called directly.
            if ( settings.proxySettings.pendingUpdate != null )
            {
              final LogSink sink = LogSink.instance;
              if ( sink instanceof MainFrame )
                ((MainFrame)sink).updateButton.doClick();
              else
                settings.proxySettings.applyUpdate();
            }
          }
          else if ( params.has("sync") )
          {
           // Writes the report file straight to the client's output stream.
           new FileSender( handler.outputStream, file ).send();
           return;
          }
          else if ( params.has("load") )
          {
           // Loads the report under the /update/<currentDir> prefix with the entry's name.
           FileLoader   loader = new FileLoader( handler.config, this, 377 );
           loader.loadHistory( file, "/update/" + currentDir, name );
           return;
          }
          else
          {
            // Unlike the fileNotFound view, the default file is not passed to this render call.
            String output = view.render( currentDir, name, "&amp;file=update/"+currentDir + name,
              file, params );
            handler.sendHtml( output );
            return;
          }
        }
      }

      /* go the way up to the parent folder (to overview) */
      handler.sendRedirect( "/update/" + currentDir );
    }

    /**********************/
    /*** BOOKMARK FILES ***/
    /**********************/

    else if ( path.startsWith("/bookmark/") )
    {
      // The path after /bookmark/ has no leading slash and is resolved below docDir, and only
      // files inside docDir are served.
      String    name = host.path().substring( "/bookmark/".length() );
      File      file  = new File( settings.docDir, name );
      if ( file.isFile()  &&  isWithin( settings.docDir, file ) )
      {
        handler.response = handler.cachedEntry.openFile( file, "close" );
        if ( name.endsWith(".html") )
        {
          // HTML is decoded and re-encoded in its charset, or ISO-8859-1 when none is known, and
          // the length is set before the headers go out.
          ResponseBody  bodyText  = handler.cachedEntry.body();
          String      text = bodyText.toString();
          String  charset = bodyText.charset;
          if ( charset == null ) charset = "ISO-8859-1";
          byte[]  bytes = text.getBytes( charset );
          handler.response.setLength( bytes.length );
          handler.writeResponse();
          handler.outputStream.write( bytes );
          handler.outputStream.flush();
        }
        else
        {
          handler.writeResponse();
          handler.cachedEntry.writeTo( handler.outputStream );
        }
      }
      else
      {
        // An unknown or outside file gets a 404 with an empty body.
        handler.sendStatusText( 404, "" );
      }
    }

    /*******************/
    /*** MAIN (HOME) ***/
    /*******************/

    else
    {
      // Any other path is redirected to the proxy's root page.
      StringBuilder url = new StringBuilder(200);
      url.append( "http://" );
      settings.appendHost( url );
      handler.sendRedirect( url );
    }
  }



  /**
   * Builds one table per archive that has a meta.txt in its search folder. Each table gives file
   * sizes and derived counts, or a failure notice when reading fails.
   */
  private static String buildStatisticPage()
  {
    String header  = "<style type='text/css'><!--\n" +

      "#content table{margin:0px 0px 1em 0px; padding:0px;border:solid 1px #000;}\n" +
      "#content caption{text-align:left;white-space:nowrap;padding:0px 0px 5px 0px}\n" +

      "#content table th {text-align:center;font-weight:bold;background-color:#C0C0C0;padding:5px}\n" +
      "#content table td{text-align:right;vertical-align:middle;padding:5px}\n" +

      "// --></style>";
    StringBuilder output = HtmlPages.startPage( Messages.get(359), '4', header,
      Views.searchView, null, "/" );
    SimpleDateFormat   sdf  = new SimpleDateFormat( "dd MMM yy" );
    NumberFormat        nf   = NumberFormat.getInstance();

    // settings.archives maps keys to archive folders; the key goes into the search link, and the
    // folder is shown as the name.
    for ( Map.Entry entry : (Set<Map.Entry>)settings.archives.entrySet() )
    {
      File folder = searchFolder( (File)entry.getValue() );
      File file  = new File( folder, "meta.txt" );
      if ( file.isFile() )
      {
        try
        {
          // File.length() is 0 for a missing file; the sizes are cast to int.
          int  wordIndex  = (int)new File(folder,"word.index").length();
          int  wordDb     = (int)new File(folder,"word.db").length();
          int  tableDb    = (int)new File(folder,"table.db").length();
          int  domainIndex= (int)new File(folder,"domain.index").length();
          int  domainDb   = (int)new File(folder,"domain.db").length();
          IndexFile  urlDb   = new IndexFile(new File(folder,"url.db"));
          long       urlSize;
          int  urls;
          try
          {
            // The URL count is read from the last four bytes of url.db; the file is closed even
            // when the read fails.
            urlSize = urlDb.file.length();
            urlDb.seek( urlSize - 4L );
            urls = urlDb.readInt();
          }
          finally
          {
            urlDb.file.close();
          }

          // Archives with an empty word or domain index are skipped, which also keeps the two
          // ratios below from dividing by zero.
          if ( wordIndex <= 0  ||  domainIndex <= 0 ) continue;

          // The caption total sums all six file sizes. Each count column shows a quarter of the
          // index file's length, for example 4000 bytes shows 1,000.
          output.append( "<table cellpadding='10' cellspacing='0' border='1' frame='box' rules='cols'>" +
            "<caption><a href='/search/?archiv=" ).append( entry.getKey() ).append( "'>" )
            .append( Messages.get(328) ).append( "</a>: <b>" ).append( entry.getValue()).append("</b> - ")
            .append( Messages.get(327) ).append( sdf.format(new Date(file.lastModified())) )
            .append( " - (" ).append( nf.format(wordIndex+wordDb+tableDb+domainIndex+domainDb+urlSize) ).append( " Byte)" )
            .append( "</caption><thead><tr><th>" ).append( Messages.get(325) )
            .append( "</th><th>" ).append( Messages.get(324) )
            .append( "</th><th>" ).append( Messages.get(323) )
            .append( "</th><th>" ).append( Messages.get(322) )
            .append( "</th><th>" ).append( Messages.get(321) )
            .append( "</th></tr></thead><tr><th>word</th><td>" ).append( nf.format(wordIndex/4) )
            .append( "</td><td>" )
            .append( nf.format(wordIndex) ).append( "</td><td>" ).append( nf.format(wordDb) )
            .append( "</td><td>" ).append( (4*wordDb)/wordIndex - 5 )
            .append( "</td></tr><tr bgcolor='#F0F8FF'><th>table</th><td></td><td></td><td>" )
            .append( nf.format(tableDb) ).append( "</td><td></td></tr><tr><th>domain</th><td>" )
            .append( nf.format(domainIndex/4) ).append( "</td><td>" )
            .append( nf.format(domainIndex) ).append( "</td><td>" ).append( nf.format(domainDb) )
            .append( "</td><td>" ).append( (4*domainDb)/domainIndex - 6 )
            .append( "</td></tr><tr bgcolor='#F0F8FF'><th>url</th><td>" ).append( nf.format(urls) )
            .append( "</td><td></td><td>" ).append( nf.format(urlSize) )
            .append( "</td><td>" ).append( (urlSize-urls)/urls )
            .append( "</td></tr></table>" );
        }
        catch ( Exception e )
        {
          // Any read or format failure shows message 326 with the archive's folder instead of a
          // table.
          output.append( Messages.get(326) ).append( "<b>" )
                .append( entry.getValue() ).append( "</b>" );
        }
      }
      else
      {
        // An archive without meta.txt gets the same notice as its own paragraph.
        output.append( "<p>" ).append( Messages.get(326) ).append( "<b>" )
              .append( entry.getValue() ).append( "</b></p>" );
      }
    }

    output.append( "</div>" );  /* div:#content */
    HtmlPages.appendFooter( output, "/", "/" );
    return output.toString();
  }



  /**
   * Lists every surf set with its archive folders and the number of entries in each folder.
   */
  private static String buildSurfSetPage()
  {
    StringBuilder       output      = HtmlPages.startPage( "Surf Set", '4', "<style type='text/css'><!--\n" +

      "#content table{margin:0px 0px 1em 0px; padding:0px;border:solid 1px #000;}\n" +
      "#content caption{text-align:left;white-space:nowrap;}\n" +
      "#content thead{background-color:#C0C0C0}\n" +
      "#content thead th{font-style:normal;font-weight:bold;text-align:center;}\n" +
      "#content th {font-style:normal;font-weight:normal;text-align:left;padding:5px;}\n" +
      "#content td {text-align:right;padding:5px}\n" +

      "\n// --></style>", Views.surfSetView, null, "/" );
    // Caches each archive's count text, so an archive shared by several sets is listed only once.
    Map<File,String>   pathCounter = new HashMap<>();
    NumberFormat        nf          = NumberFormat.getInstance();

    final int size = settings.surfSets.getSize();
    for ( int i = 0; i < size; ++i )
    {
      final SurfSet surfSet = settings.surfSets.get(i);

      output.append( "<table border='1' frame='box' rules='cols' " +
        "cellpadding='10' cellspacing='0'><caption>Surf-Set: <b>" )
        .append( surfSet.name )
        .append( "</b></caption><thead><tr><th>Cache Archive</th>" +
          "<th>Domain</th></tr></thead>" );

      for ( int j = 0; j < surfSet.archives.length; ++j )
      {
        final File archive = surfSet.archives[j];
        String n = pathCounter.get( archive );
        if ( n == null )
        {
          String[]  names = archive.list();
          // list() returns null when the folder can't be read as a directory, and then a notice
          // takes the count's place.
          n = names != null ? nf.format( names.length ) : "Cache Archive not aviable";
          pathCounter.put( archive, n );
        }

        output.append( "<tr" );
        // Odd rows get the light background, so the rows alternate.
        if ( (j%2) == 1 ) output.append( " bgcolor='#F0F8FF'" );
        output.append( "><th>" ).append( archive )
              .append( "</th><td>" ).append( n )
              .append( "</td></tr>" );
      }
      output.append( "</table>" );
    }
    output.append( "</div>" );  /* div:#content */
    HtmlPages.appendFooter( output, "/", "/" );
    return output.toString();
  }



  /**
    Simple URL decoder for percent escapes and '+'.
  */
  private static String decodePercent( final String param )
  {
    // Each %XX becomes the character with that hex value and each + becomes a space. Example:
    // a%2Fb+c gives a/b c.
    final int length = param.length();
    final StringBuilder  value  = new StringBuilder( length );

    for ( int i = 0; i < length; ++i )
    {
      switch ( param.charAt(i) )
      {
        case '%':
             try
             {
                // Both characters are consumed before parsing, so a malformed escape such as %zz,
                // or a truncated one at the end, is dropped along with what it consumed.
                final char[] code = { param.charAt(++i), param.charAt(++i) };
                final int   n    = Integer.parseInt( String.valueOf(code), 16 );
                value.append( (char)n );
             }
             catch ( Exception msg )
             {
               /* wrong formatted part is skipped */
             }
             break;
        case '+':
             value.append( ' ' );
             break;
        default:
             value.append( param.charAt(i) );
             break;
      }
    }

    return value.toString();
  }



  /**
    <p>Tells whether the file is the base folder or lies below it.</p> */
  private static boolean isWithin( final File base, final File file )
  {
    // Compares canonical paths, so .. segments and links are resolved first. The separator check
    // keeps /a/bc from counting as inside /a/b. An I/O failure counts as outside.
    try
    {
      final String basePath = base.getCanonicalPath();
      final String filePath = file.getCanonicalPath();
      return filePath.equals( basePath )  ||
             filePath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
    }
    catch ( IOException e )
    {
      return false;
    }
  }



  /**
    <p>Deletes the contents of a folder recursively.</p> */
  private void deleteRecursively( final File folder )
  {
    // A folder that can't be listed, or a plain file, is left alone. The caller deletes the folder
    // itself afterwards.
    File[]  files = folder.listFiles();
    if ( files == null ) return;
    // The first pass deletes the files and clears their slots, so the second pass visits only the
    // subfolders, emptying and then deleting each one. Failures are ignored, entry by entry.
    for ( int i = files.length; i-- > 0; )
    {
      try
      {
        if ( ! files[i].isDirectory() )
        {
          files[i].delete();
          files[i] = null;
        }
      }
      catch ( Throwable tf )
      {
        /* corrupted name */
      }
    }
    for ( int i = files.length; i-- > 0; )
    {
      if ( files[i] != null )
      {
        try
        {
          deleteRecursively( files[i] );
          files[i].delete();
        }
        catch ( Throwable be )
        {
          /* problem with filename */
        }
      }
    }
  }


  /** Sends the built-in image of a numbered name; false for other names. */
  private boolean serveImage( final String name )
  {
    // Any all-digit name, such as 12 from 12.png, gets the same built-in PNG bytes.
    if ( !name.matches( "[0-9]+" ) ) return false;
    handler.sendBytes( ImageResources.PNG, "image/png" );
    return true;
  }


  /**
    Sends the style sheet of a page family, as the page heads name them; false for other names.
    4 (and 2, its print sheet): notice pages, whose lists hold tables; 6: message and history pages
    (the legend classes a, u, c, l, e); 8: main and result pages (the private class); 9: proxy setup
    pages (test links, frames); lsr/lsd: listing pages. */
  private boolean serveStyle( final String name ) throws IOException
  {
    String css;
    // 2 and 4 share one sheet, built by appendLinkStyles.
    if ( "2".equals( name )  ||  "4".equals( name ) )
    {
      StringBuilder sb = new StringBuilder( 2500 );
      HtmlPages.appendLinkStyles( sb );
      css = sb.toString();
    }
    else if ( "6".equals( name ) ) css = HtmlPages.directoryStyles();
    else if ( "8".equals( name ) ) css = HtmlPages.noticeStyles();
    else if ( "9".equals( name ) ) css = HtmlPages.infoStyles();
    else if ( "lsr".equals( name )  ||  "lsd".equals( name ) ) css = HtmlPages.frameStyles( name );
    else return false;
    // Sent as UTF-8 with an explicit charset, with status 200.
    handler.sendStatusBytes( 200, css.getBytes( "UTF-8" ), "text/css", "UTF-8" );
    return true;
  }


  /**
    Parses the Query string and appends request header values. */
  private QueryParams parseQuery( final String query )
  {
    QueryParams params   = new QueryParams(0);

    if ( query != null  &&  query.length() > 0 )
    {
      QueryParams tmpParams = new QueryParams(0);
      // The raw query is parsed first; keys and values are then decoded and trimmed into the
      // result.
      tmpParams.parse( query );

      for ( Map.Entry param : (Set<Map.Entry>)tmpParams.entries().entrySet() )
      {
        String key = (String)param.getKey();
        if ( key != null )
        {
          try
          {
            // When decoding fails, the key stays raw and untrimmed; the values are handled the
            // same way.
            key = URLDecoder.decode( key, "UTF-8" ).trim();
          }
          catch ( Exception e ) {}
        }
        Object o   = param.getValue();
        if ( o != null )
        {
          if ( o instanceof List )
          {
            List  values = (List)o;
            // The values of a repeated key are added from last to first.
            for( int i = values.size(); i-- > 0; )
            {
              String value = (String)values.get(i);
              try
              {
                value = URLDecoder.decode( value, "UTF-8" ).trim();
              }
              catch ( Exception e ) {}
              params.add( key, value );
            }
          }
          else /** <p>String only</p> */
          {
            String value = (String)o;
            try
            {
              value = URLDecoder.decode( value, "UTF-8" ).trim();
            }
            catch ( Exception e ) {}
            params.add( key, value );
          }
        }
        else
        {
          // A key without a value is kept, with null as its value.
          params.add( key, null );
        }
      }
    }

    /* append reload info */
    params.put( "isReload", handler.headers.hasValue( "Pragma", "no-cache" ) ||
      handler.headers.hasValue( "Cache-Control", "max-age=0" ) );

    return params;
  }


  private String buildSearchResult( final HostInfo  host )
    throws IOException
  {
    // Parsed from the form query, so this map also holds isReload.
    ParameterMap   params = parseQuery( host.getFormQuery() );

    /*** a second search field is joined to the search term ***/
    String q2 = params.get( "q2", null );
    // A second search field is appended to the first. Example: q=cats and q2=dogs give q=cats
    // dogs. A blank q is replaced by q2 alone.
    if ( q2 != null )
    {
      q2   = q2.trim();
      if ( q2.length() > 0 )
      {
        String q = params.get( "q", null );
        if ( q == null  ||  (q=q.trim()).isEmpty() )
          params.put( "q", q2 );
        else
          params.put( "q", new StringBuilder(100).append(q).append(' ').append(q2).toString() );
      }
      // Removed in every case, so the search engine and the log never see q2.
      params.remove( "q2" );
    }

    /** <p>Suggestions for the search field of the browser, else the search result.</p> */
    String result;
    String suggestions;
    String suggest;
    // A non-blank suggestions value answers with suggestions only. A missing or blank one runs the
    // full search with all the parameters.
    if ( (suggestions = params.get("suggestions",null)) == null  ||
         (suggest = suggestions.trim()).length() == 0 )
    {
      final SearchEngine engine = new SearchEngine();
      result = engine.search( params );
    }
    else
    {
      result = SuggestionSource.suggest( suggest );
    }

    // The log line lists the parameters joined by &, leaving out the internal keys.
    if ( settings.logging )
    {
      StringBuilder    log = new StringBuilder(100).append( "search" );
      if ( ! params.isEmpty() )
      {
        log.append( ": " );
        boolean  firstParam = true;
        try
        {
          for ( Map.Entry entry : (Set<Map.Entry>)params.entries().entrySet() )
          {
            final Object key = entry.getKey();
            // isReload, x and y are skipped in the log line.
            if ( "isReload".equals(key)  ||  "x".equals(key)  ||  "y".equals(key) )
            {
              /* skip internal keys */
            }
            else
            {
              if ( firstParam )  firstParam = false;
              else log.append( '&' );
              log.append( entry );
            }
          }
        }
        catch (Exception e) {}
      }
      // Any failure while listing the parameters still logs what was gathered up to that point.
      handler.log( log );
    }

    return result;
  }

}
