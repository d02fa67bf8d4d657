/*
 * Turns the central portal's HTML into a version whose login, token and logout code defer to the
 * native AndroidPlayer bridge. render checks the document token and adapts each Patch to the
 * page's line endings. It then finds each patch's single match and records an Edit, and applyEdits
 * sorts those edits and splices them into one new string. The first patch injects the
 * initialization script, which declares the session document, generation and signed-out variables
 * and the helper functions that later patches call. For that reason all patches must be applied
 * together to one page.
 */
package com.welvarix.app

/**
 * Android-TV logout owner for the central `/home` shell.
 *
 * Rewrites the portal HTML so the native bridge owns the session generation and
 * logout; every patch must match exactly once or rendering fails.
 */
object TvCentralLogoutShell {
    /**
     * A literal snippet to find and the text that replaces it, both written with \n line breaks
     * that render converts. render substitutes the __TQ_SESSION_DOCUMENT__ placeholder only in
     * after, never in before.
     */
    data class Patch(val before: String, val after: String)
    /**
     * A half-open range [start, end) of the original HTML plus the text that replaces it.
     * applyEdits requires end > start, so an Edit can never be a pure insertion.
     */
    data class Edit(val start: Int, val end: Int, val replacement: String)

    /**
     * List order does not decide where edits land, because applyEdits sorts them by position. The
     * first patch keeps the AUTH_TOKEN declaration and appends the initialization script after it.
     * Several later patches capture __tqSessionGeneration (and, for access checks, AUTH_TOKEN)
     * when a request starts and compare it when the response arrives. As a result, fetch 401
     * handling, login results and access rechecks that began before a logout or generation change
     * return early. The login patch stores the session through the bridge before AUTH_TOKEN is
     * set, and shows the login screen if the bridge refuses.
     */
    internal val patches = listOf(
        Patch(
            before = "  var AUTH_TOKEN = '';",
            after = "  var AUTH_TOKEN = '';\n$initialization",
        ),
        Patch(
            before = "  try { AUTH_TOKEN = localStorage.getItem('tq_token') || ''; } catch(e){}",
            after = "  try { if(!__tqSessionSignedOut)AUTH_TOKEN=localStorage.getItem('tq_token')||'';else localStorage.removeItem('tq_token'); } catch(e){}",
        ),
        Patch(
            before = "      if(!AUTH_TOKEN&&nativeToken){AUTH_TOKEN=nativeToken;localStorage.setItem('tq_token',nativeToken);}",
            after = "      if(!__tqSessionSignedOut&&!AUTH_TOKEN&&nativeToken){AUTH_TOKEN=nativeToken;localStorage.setItem('tq_token',nativeToken);}",
        ),
        Patch(
            before = "      if(webEmail&&typeof AndroidPlayer.rememberAuth==='function')AndroidPlayer.rememberAuth(webEmail,AUTH_TOKEN||nativeToken);",
            after = "      if(webEmail&&!__tqSessionSignedOut)__tqRememberSession(webEmail,AUTH_TOKEN||nativeToken,false);",
        ),
        Patch(
            before = "    window.fetch = function(u, o){",
            after = "    window.fetch = function(u, o){\n      var fetchGeneration=__tqSessionGeneration;",
        ),
        Patch(
            before = "if (REQUIRE_LOGIN && (resp.status===401)",
            after = "if (fetchGeneration===__tqSessionGeneration && !__tqSessionSignedOut && REQUIRE_LOGIN && (resp.status===401)",
        ),
        Patch(
            before = "    try{if(window.AndroidPlayer&&typeof AndroidPlayer.rememberAuth==='function')AndroidPlayer.rememberAuth(remembered,'');}catch(_){}",
            after = "    try{__tqRevokeSessionForLogin();}catch(_){}",
        ),
        Patch(
            before = "    var requestId=Number(window.__loginRequestId||0)+1;window.__loginRequestId=requestId;",
            after = "    var requestId=Number(window.__loginRequestId||0)+1;window.__loginRequestId=requestId;var sessionGeneration=__tqSessionGeneration;",
        ),
        Patch(
            before = "        if(requestId!==window.__loginRequestId||normalizeLoginEmail(inp&&inp.value)!==email)return;",
            after = "        if(sessionGeneration!==__tqSessionGeneration||requestId!==window.__loginRequestId||normalizeLoginEmail(inp&&inp.value)!==email)return;",
        ),
        Patch(
            before = "          AUTH_TOKEN=res.j.token;",
            after = "          if(!__tqRememberSession(res.j.email||email,res.j.token,true)){cancelLoginAttempt(false);showLogin(true);return;}\n          AUTH_TOKEN=res.j.token;",
        ),
        Patch(
            before = "          try{if(window.AndroidPlayer&&typeof AndroidPlayer.rememberAuth==='function')AndroidPlayer.rememberAuth(res.j.email||email,AUTH_TOKEN);}catch(_){}",
            after = "          // Native session already committed before local token and authorized content.",
        ),
        Patch(
            before = "        if(requestId!==window.__loginRequestId||(error&&error.name==='AbortError'))return;",
            after = "        if(sessionGeneration!==__tqSessionGeneration||requestId!==window.__loginRequestId||(error&&error.name==='AbortError'))return;",
        ),
        Patch(
            before = "    ACCESS_RECHECK_INFLIGHT=fetch('/api/auth/me?verify='+Date.now(),{",
            after = "    var accessGeneration=__tqSessionGeneration,accessToken=AUTH_TOKEN;\n    ACCESS_RECHECK_INFLIGHT=fetch('/api/auth/me?verify='+Date.now(),{",
        ),
        Patch(
            before = "    }).then(function(me){\n      if(me&&me.authed)",
            after = "    }).then(function(me){\n      if(accessGeneration!==__tqSessionGeneration||accessToken!==AUTH_TOKEN||__tqSessionSignedOut)return false;\n      me=__tqNormalizeAccessResponse(me);\n      if(!me)throw Error('auth_payload_incomplete');\n      if(me&&me.authed)__tqRestoreVerifiedNativeSession(me,accessGeneration,accessToken);\n      if(me&&me.authed)",
        ),
        Patch(
            before = "  function startAuthorizedContent(){",
            after = "  function startAuthorizedContent(){\n    if(__tqSessionSignedOut){showLogin(true);return Promise.resolve(false);}",
        ),
        Patch(
            before = "      if(node!==stage&&node.id!=='tqx-css'",
            after = "      if(node!==stage&&node.id!=='loginScreen'&&node.id!=='activationScreen'&&node.id!=='tqx-css'",
        ),
        Patch(
            before = "candidate.parentNode===document.body&&candidate!==stage&&candidate.id!=='tqx-css'",
            after = "candidate.parentNode===document.body&&candidate!==stage&&candidate.id!=='loginScreen'&&candidate.id!=='activationScreen'&&candidate.id!=='tqx-css'",
        ),
    )

    /**
     * Returns the patched page or throws IllegalArgumentException, never a partly patched page,
     * because every edit is located and validated before any text is built. All patches are
     * searched in the unmodified html, so positions refer to the original string and no patch is
     * ever searched inside another patch's replacement.
     */
    fun render(html: String, documentToken: String): String {
        // The token is written inside a single-quoted JavaScript string in the injected script, so
        // it is limited to 1 to 128 letters, digits and hyphens. For example, a token containing a
        // quote or a space is rejected here.
        require(documentToken.matches(Regex("[A-Za-z0-9-]{1,128}"))) { "Invalid session document" }
        // One CRLF anywhere makes the whole page count as CRLF. A page that mixes endings can then
        // fail to match a multi-line patch whose text in the page uses bare \n, and that failure
        // throws.
        val lineEnding = if (html.contains("\r\n")) "\r\n" else "\n"
        // map keeps patch order, so edits come out in list order, not in text order.
        val edits = patches.map { patch ->
            val before = if (lineEnding == "\r\n") patch.before.replace("\n", lineEnding) else patch.before
            // The same conversion is applied to the replacement so injected lines use the page's
            // own ending. The document token is substituted afterwards; the regex check means it
            // holds no line break, so the order of the two replaces does not change the result.
            val after = (if (lineEnding == "\r\n") patch.after.replace("\n", lineEnding) else patch.after)
                .replace("__TQ_SESSION_DOCUMENT__", documentToken)
            // A plain string search, not a regex, so characters such as ( or | in the snippets are
            // matched literally.
            val start = html.indexOf(before)
            // Equal first and last positions mean a single occurrence, which also rules out a
            // second copy that overlaps the first. A missing snippet gives -1 and fails the first
            // test. For example, if a snippet appears at 120 and 900, indexOf is 120 and
            // lastIndexOf is 900, so the page is rejected.
            require(start >= 0 && start == html.lastIndexOf(before)) { "Central session portal contract changed" }
            // end is exclusive, so the edit covers exactly before.length characters. Every before
            // is non-empty, which keeps end > start as applyEdits requires.
            Edit(start, start + before.length, after)
        }
        // Two patches whose matches overlap pass the lookup above; applyEdits is what rejects
        // them.
        return applyEdits(html, edits)
    }

    /**
     * Requires non-empty, non-overlapping ranges inside html. Edits that only touch, where one
     * ends where the next starts, are allowed. With an empty list the result equals html.
     */
    internal fun applyEdits(html: String, edits: List<Edit>): String {
        // Sorting lets both the validation and the splice run as one left-to-right pass, whatever
        // the input order.
        val ordered = edits.sortedBy { it.start }
        // During validation cursor holds the end of the previous accepted edit, starting at 0.
        var cursor = 0
        for (edit in ordered) {
            // Checks every edit before anything is built, so a bad list throws without producing
            // output. Example: edits (1,3) and (2,4) sort in that order; after the first, cursor
            // is 3, and 2 >= 3 fails.
            require(edit.start >= cursor && edit.end > edit.start && edit.end <= html.length) {
                "Overlapping or invalid central session edits"
            }
            cursor = edit.end
        }
        // The net change in length, which is negative when replacements are shorter. Example: on
        // "abcdef", (1,3,"Q") gives -1 and (4,5,"XY") gives +1, so delta is 0 and the capacity
        // equals the final length of 6.
        val delta = ordered.sumOf { it.replacement.length - (it.end - it.start) }
        val rendered = StringBuilder(html.length + delta)
        // Reused for the splice, where it marks how much of the original has already been copied.
        cursor = 0
        for (edit in ordered) {
            // Copies the untouched text between the previous edit and this one. It is empty when
            // edits are adjacent.
            rendered.append(html, cursor, edit.start)
            rendered.append(edit.replacement)
            cursor = edit.end
        }
        // Copies the tail after the last edit. Continuing the example, the result is "a" + "Q" +
        // "d" + "XY" + "f" = "aQdXYf".
        rendered.append(html, cursor, html.length)
        return rendered.toString()
    }

    // Getter rather than a stored field so it is available while `patches` is initialized.
    internal val initialization: String
        get() = """  // tq-tv-session-owner-v1: the local document and native generation own this session.
  var __tqSessionDocument='__TQ_SESSION_DOCUMENT__',__tqSessionGeneration='0',__tqSessionSignedOut=false;
  try{if(window.AndroidPlayer){
    __tqSessionGeneration=String(AndroidPlayer.centralAuthGeneration());
    __tqSessionSignedOut=AndroidPlayer.centralAuthSignedOut()===true;
  }}catch(_){}
  window.__tqSessionSignedOut=__tqSessionSignedOut;
  // Read-only diagnostic: native opts in and supplies this response's nonce in a private closure.
  window.tqCentralGamesDiagnosticState=function(documentToken){
    if(typeof documentToken!=='string'||documentToken!==__tqSessionDocument)return null;
    var bridge=window.AndroidPlayer,hasAvailabilityBridge=!!(bridge&&typeof bridge.centralGamesAvailable==='function');
    var nativeGamesAvailable=false,nativeGenerationMatches=false,gamesLocked=true;
    try{if(hasAvailabilityBridge)nativeGamesAvailable=bridge.centralGamesAvailable()===true;}catch(_){}
    try{if(bridge&&typeof bridge.centralAuthGeneration==='function')nativeGenerationMatches=String(bridge.centralAuthGeneration())===__tqSessionGeneration;}catch(_){}
    try{if(typeof homePortalDestinationLocked==='function')gamesLocked=homePortalDestinationLocked('games')===true;}catch(_){}
    var login=document.getElementById('loginScreen'),slots=window.TQCentralTabSlots,module=slots&&slots.games;
    return {webHasToken:typeof AUTH_TOKEN==='string'&&AUTH_TOKEN.trim().length>0,webSignedOut:__tqSessionSignedOut===true,
      nativeGenerationMatches:nativeGenerationMatches,loginOpen:!!(login&&login.classList&&login.classList.contains('open')),
      hasGamesSlot:!!(module&&typeof module.open==='function'),gamesLocked:gamesLocked,
      hasAvailabilityBridge:hasAvailabilityBridge,nativeGamesAvailable:nativeGamesAvailable};
  };
  // tq-tv-session-response-contract-v1: missing fields are transient, never implicit revocation.
  function __tqAccessExplicitBoolean(value){
    if(typeof value==='boolean')return value;
    if(typeof value==='string'){value=value.trim().toLowerCase();if(value==='true')return true;if(value==='false')return false;}
    return null;
  }
  function __tqNormalizeAccessResponse(payload){
    if(!payload||typeof payload!=='object'||Array.isArray(payload))return null;
    var authed=__tqAccessExplicitBoolean(payload.authed),expired=__tqAccessExplicitBoolean(payload.expired),revoked=__tqAccessExplicitBoolean(payload.revoked);
    var result;
    if(expired===true)result={authed:false,expired:true};
    else if(authed===true)result={authed:true,expired:false};
    else if(authed===false||revoked===true)result={authed:false,expired:false};
    else return null;
    return Object.assign(Object.create(null),payload,result);
  }
  function __tqRememberSession(email,token,explicitLogin){
    try{
      if(!window.AndroidPlayer)return false;
      var accepted=explicitLogin?
        AndroidPlayer.rememberAuthLoginForDocument(__tqSessionDocument,String(email||''),String(token||''),__tqSessionGeneration):
        AndroidPlayer.rememberAuthForDocument(__tqSessionDocument,String(email||''),String(token||''),__tqSessionGeneration);
      if(accepted!==true)return false;
      __tqSessionGeneration=String(AndroidPlayer.centralAuthGeneration());
      if(explicitLogin){__tqSessionSignedOut=false;window.__tqSessionSignedOut=false;}
      return true;
    }catch(_){return false;}
  }
  // Rejected sessions must return through the native login route, including its IME.
  // Keep the existing document/generation fence; ordinary auth writes cannot clear a TV token.
  var __tqRevokedLoginReloadPending=false;
  function __tqRevokeSessionForLogin(){
    try{
      var bridge=window.AndroidPlayer;
      if(!bridge||typeof bridge.logoutCentralSession!=='function'||
        typeof bridge.centralAuthGeneration!=='function'||typeof bridge.centralAuthSignedOut!=='function')return false;
      if(__tqSessionSignedOut)return bridge.centralAuthSignedOut()===true&&
        String(bridge.centralAuthGeneration())===__tqSessionGeneration;
      if(bridge.logoutCentralSession(__tqSessionDocument,__tqSessionGeneration)!==true){
        // A legacy mirror commit can fail after native sign-out. Bootstrap the
        // confirmed signed-out state once; never infer a new generation here.
        if(!__tqRevokedLoginReloadPending&&bridge.centralAuthSignedOut()===true&&
          typeof bridge.rememberedAuthToken==='function'&&!String(bridge.rememberedAuthToken()||'').trim()){
          __tqRevokedLoginReloadPending=true;
          setTimeout(function(){try{
            if(bridge.centralAuthSignedOut()===true&&!String(bridge.rememberedAuthToken()||'').trim())location.reload();
          }catch(_){}},0);
        }
        return false;
      }
      __tqSessionGeneration=String(bridge.centralAuthGeneration());
      __tqSessionSignedOut=true;window.__tqSessionSignedOut=true;
      cancelLoginAttempt(false);
      return true;
    }catch(_){return false;}
  }
  // Same verified request/token/generation already used by validateAccessSession; no extra HTTP/poll.
  function __tqRestoreVerifiedNativeSession(payload,generation,token){
    if(__tqSessionSignedOut||generation!==__tqSessionGeneration||token!==AUTH_TOKEN||
      !payload||payload.requireLogin!==true||payload.authed!==true||payload.expired!==false||
      payload.blocked!==false||__tqAccessExplicitBoolean(payload.revoked)===true)return false;
    var email=typeof payload.email==='string'?payload.email.trim().toLowerCase():'',storedEmail='';
    try{storedEmail=String(localStorage.getItem('tq_email')||'').trim().toLowerCase();}catch(_){return false;}
    if(!email||email.indexOf('@')<1||email!==storedEmail)return false;
    try{
      var bridge=window.AndroidPlayer;
      if(!bridge||typeof bridge.restoreVerifiedAuthForDocument!=='function'||
        typeof bridge.centralAuthGeneration!=='function'||typeof bridge.centralAuthSignedOut!=='function'||
        typeof bridge.rememberedAuthToken!=='function'||bridge.centralAuthSignedOut()===true||
        String(bridge.centralAuthGeneration())!==generation||String(bridge.rememberedAuthToken()||'').trim())return false;
      if(bridge.restoreVerifiedAuthForDocument(__tqSessionDocument,email,token,generation)!==true)return false;
      // Recalculate with the unchanged native gate; do not force an unlocked card.
      if(typeof homePortalFireLocksReady!=='undefined')homePortalFireLocksReady=false;
      if(typeof homePortalApplyReleaseLocks==='function')homePortalApplyReleaseLocks();
      return true;
    }catch(_){return false;}
  }
  window.tqLogoutSession=function(documentToken){
    if(documentToken!==__tqSessionDocument||__tqSessionSignedOut)return false;
    try{if(!window.AndroidPlayer||AndroidPlayer.logoutCentralSession(__tqSessionDocument,__tqSessionGeneration)!==true)return false;}catch(_){return false;}
    __tqSessionSignedOut=true;window.__tqSessionSignedOut=true;
    try{__tqSessionGeneration=String(AndroidPlayer.centralAuthGeneration());}catch(_){}
    cancelLoginAttempt(true);AUTH_TOKEN='';REQUIRE_LOGIN=true;
    try{localStorage.removeItem('tq_token');}catch(_){}
    if(ACCESS_EXPIRY_TIMER){clearTimeout(ACCESS_EXPIRY_TIMER);ACCESS_EXPIRY_TIMER=null;}
    if(ACCESS_RECHECK_TIMER){clearInterval(ACCESS_RECHECK_TIMER);ACCESS_RECHECK_TIMER=null;}
    ACCESS_RECHECK_INFLIGHT=null;ACCESS_LAST_OK=0;
    try{if(window.tqHomePortalCancelResume)window.tqHomePortalCancelResume();}catch(_){}
    try{if(window.TQCentralThemes)window.TQCentralThemes.suspend();}catch(_){}
    try{if(window.TQAmbient){if(TQAmbient.stop)TQAmbient.stop();else if(TQAmbient.pause)TQAmbient.pause();}}catch(_){}
    stopForAccessRevocation();showLogin(true);
    // Same local document: cancels old catalog/media tasks without replaying the opening Activity.
    setTimeout(function(){try{location.reload();}catch(_){}},0);
    return true;
  };"""
}
