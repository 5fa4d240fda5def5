/*
 * Holds the pieces of a dictionary page as bytes: scripts, CSS, link-scheme prefixes and closing
 * tags, all encoded with one text encoding so they can be combined with, or compared against, byte
 * data in that same encoding. The constructor encodes every fixed piece, then applies the current
 * MainApp settings for word-tap mode, image resizing and line height. Each setter re-encodes only
 * its own piece, so a changed setting can be applied to an existing template. Fields are public,
 * and the setters replace the arrays rather than change them in place.
 */
package cn.velvevik.lib;

import cn.velvevik.main.MainApp;

public class PageTemplate {
	/**
	 * Page script for the plain mode. sethighlight moves the 'highlight1' class to the pos-th
	 * 'highlight' element. getPosY finds an element by name, then by id, then by class. Both
	 * report that element's page Y offset through alert(). A touch counts as a tap when it ends
	 * within 300 ms and at most 10 px away (squared distance ≤ 100, so a 6 by 8 px move still
	 * counts). skipElenent then walks up from the touched element and returns true at click
	 * handlers, summary, img or link ancestors. Each test sits in its own try, so a missing jQuery
	 * $ does not stop the walk.
	 */
	private static String scriptBasic="<html>"
			+ "<script type=\"text/javascript\">"
			+ "function sethighlight(pos){"
			+ "e1=document.getElementsByClassName('highlight1').item(0);"
			+ "if(e1!=null) e1.className='highlight';"
			+ "e1=document.getElementsByClassName('highlight').item(pos);"
			+ "if(e1!=null){ e1.className='highlight1';"
			+ "var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;"
			+ "alert(t);}}"
			+ "function getPosY(e,pos){"
			+ "e1=document.getElementsByName(e).item(pos);"
			+ "if(e1==null){e1=document.getElementById(e);}"
			+ "if(e1==null){e1=document.getElementsByClassName(e).item(pos);}"
			+ "var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;"
			+ "alert(t);} "
			+ "function skipElenent(b){"
			+ "var d=document.elementFromPoint(b.clientX,b.clientY);"
			+ "for(;d!=null;d=d.parentNode){"
			+ "try{if(d.onclick!=null){return true}"
			+ "}catch(c){}try{"
			+ "if($._data(d,\"events\")[\"click\"]){return true}"
			+ "}catch(c){}try{"
			+ "if(d.tagName.toLowerCase()==\"summary\"){return true}else{"
			+ "if(d.tagName.toLowerCase()==\"img\"){"
			+ "if(d.naturalWidth>window.screen.width){"
			+ "alert(d.src)}return true}else{"
			+ "if((d.tagName==\"a\"||d.tagName==\"A\")&&d.href){"
			+ "if(d.href.indexOf(\"entry://\")<0){"
			+ "if(d.href.indexOf(\"/#\")>0){"
			+ "d.href=\"entry://\"+d.hash}}return true}}}"
			+ "}catch(c){}}return false}"
			+ "var touchX=0;var touchY=0;var touchTime=0;"
			+ "function init(){resizeImage();"
			+ "window.addEventListener(\"touchstart\",function(c){"
			+ "try{var b=c.touches[0];touchX=b.screenX;"
			+ "touchY=b.screenY;touchTime=Date.now()"
			+ "}catch(d){}});"
			+ "window.addEventListener(\"touchend\",function(h){"
			+ "if(Date.now()-touchTime>300){return}"
			+ "try{var f=h.changedTouches[0];var g=f.screenX;"
			+ "var d=f.screenY;var c=g-touchX;var b=d-touchY;"
			+ "if(c*c+b*b<=100){if(skipElenent(f)){return}"
			+ "}}catch(i){}touchX=0;touchY=0})}"
			+ "if(window.addEventListener){window.addEventListener(\"load\",init,false)"
			+ "}else{window.attachEvent(\"onload\",init)}"
			+ "function isBlueDict(){return true};";
	
	// Like scriptBasic, but a tap on plain text wraps the words and reports the touched word with its neighbours
	private static String scriptTouch="<html>"
			+ "<script type=\"text/javascript\">"
			+ "function sethighlight(pos){"
			+ "e1=document.getElementsByClassName('highlight1').item(0);"
			+ "if(e1!=null) e1.className='highlight';"
			+ "e1=document.getElementsByClassName('highlight').item(pos);"
			+ "if(e1!=null){ e1.className='highlight1';"
			+ "var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;"
			+ "alert(t);}}"
			+ "function getPosY(e,pos){"
			+ "e1=document.getElementsByName(e).item(pos);"
			+ "if(e1==null){e1=document.getElementById(e);}"
			+ "if(e1==null){e1=document.getElementsByClassName(e).item(pos);}"
			+ "var t=e1.getBoundingClientRect().top+document.documentElement.scrollTop;"
			+ "alert(t);} "
			+ "function OnTouchWord(b,h,g){"
			+ "var f=b.innerText;"
			+ "var e=b;var d=\"\";var a=\"\";"
			+ "for(var c=0;c<20;c++){"
			+ "e=e.previousSibling;"
			+ "if(e==null||e.className!=\"dword\"){break}"
			+ "if(e.innerText==\"\"){d=\" \"+d}else{d=e.innerText+d}"
			+ "if(d.length>=20){break}}"
			+ "e=b;for(var c=0;c<20;c++){"
			+ "e=e.nextSibling;"
			+ "if(e==null||e.className!=\"dword\"){break}"
			+ "if(e.innerText==\"\"){a=a+\" \"}else{a=a+e.innerText}"
			+ "if(a.length>=20){break}}"
			+ "alert(\"*\"+d.length+\":\"+d+f+a)}"
			+ "function insertNode(h,d,e,g){"
			+ "var i=e.length;var c=g;var a=e.charCodeAt(c++);"
			+ "if(a>=65&&a<=90||a>=97&&a<=122){"
			+ "for(;c<i;c++){"
			+ "a=e.charCodeAt(c);"
			+ "if(a<65||a>90&&a<97||a>122){break}}"
			+ "}else{if(a>=3840&&a<=4095&&a!=3851&&a!=3853){"
			+ "for(;c<i;c++){"
			+ "a=e.charCodeAt(c);"
			+ "if(a<3840||a>4095||a==3851||a==3853){break}}"
			+ "}else{if(a>=1536&&a<=1791&&a!=1548&&a!=1563&&a!=1567){"
			+ "for(;c<i;c++){"
			+ "a=e.charCodeAt(c);"
			+ "if(a<1536||a>1791||a==1548||a==3867||a==3871){break}}"
			+ "}else{if(a>=55296&&a<=56319){"
			+ "if(c<i){c++}"
			+ "}else{if(a==32){"
			+ "for(;c<i;c++){"
			+ "a=e.charCodeAt(c);"
			+ "if(a!=32){break}}}}}}}"
			+ "var b=e.substring(g,c);"
			+ "var f=h.createElement(\"dict\");f.className=\"dword\";"
			+ "f.appendChild(h.createTextNode(b));"
			+ "d.parentNode.insertBefore(f,d);"
			+ "return c-g}"
			+ "function processNode(a,c){var d=c.nodeValue;var b;"
			+ "if(d&&d.length>0){var e=0;"
			+ "while(e<d.length){"
			+ "b=insertNode(a,c,d,e);e+=b}"
			+ "c.parentNode.removeChild(c)}}"
			+ "function walk(a,b){"
			+ "if(b.nodeType==3){if(b.className==\"dword\"){return}}"
			+ "if(b.childNodes==null||b.childNodes.length==0){"
			+ "if(b.nodeType==3){processNode(a,b)}"
			+ "}else{if(b.onclick){"
			+ "}else{b=b.firstChild;while(b){var c=b.nextSibling;"
			+ "if(!(b.nodeName==\"A\"&&b.href!=\"\")){walk(a,b)}"
			+ "b=c}}}}"
			+ "function isSelection(){"
			+ "var b=window.getSelection();"
			+ "return b&&!b.isCollapsed}"
			+ "function getJmpWord(c,b){"
			+ "touchTimerID=null;"
			+ "var a=document.elementFromPoint(c,b);"
			+ "if(a==null){return}"
			+ "if(touchHtml!=a.innerText||touchClassName!=a.className){return}"
			+ "if(a.className!=null&&a.className==\"dword\"){OnTouchWord(a,c,b)}else{"
			+ "walk(document,a);"
			+ "NewElement=document.elementFromPoint(c,b);"
			+ "if(NewElement!=null&&NewElement.className!=null&&"
			+ "NewElement.className==\"dword\"){OnTouchWord(NewElement,c,b)}}}"
			+ "function skipElenent(b){"
			+ "var d=document.elementFromPoint(b.clientX,b.clientY);"
			+ "if(d!=null){touchHtml=d.innerText;touchClassName=d.className}"
			+ "for(;d!=null;d=d.parentNode){"
			+ "try{if(d.onclick!=null){return true}"
			+ "}catch(c){}try{"
			+ "if($._data(d,\"events\")[\"click\"]){return true}"
			+ "}catch(c){}try{"
			+ "if(d.tagName.toLowerCase()==\"summary\"){return true}else{"
			+ "if(d.tagName.toLowerCase()==\"img\"){"
			+ "if(d.naturalWidth>window.screen.width){"
			+ "alert(d.src)}return true}else{"
			+ "if((d.tagName==\"a\"||d.tagName==\"A\")&&d.href){"
			+ "if(d.href.indexOf(\"entry://\")<0){"
			+ "if(d.href.indexOf(\"/#\")>0){"
			+ "d.href=\"entry://\"+d.hash}}return true}}}"
			+ "}catch(c){}"
			+ "if(d.id&&d.id.indexOf(\"ctrl_div_\")==0){return true}}"
			+ "return false}"
			+ "var touchX=0;var touchY=0;var touchTime=0;var touchTimerID=0;"
			+ "var touchHtml=null;var touchClassName=null;"
			+ "function init(){resizeImage();"
			+ "window.addEventListener(\"touchstart\",function(c){"
			+ "try{var b=c.touches[0];touchX=b.screenX;"
			+ "touchY=b.screenY;touchTime=Date.now();"
			+ "if(touchTimerID){window.clearTimeout(touchTimerID);"
			+ "touchTimerID=null}"
			+ "}catch(d){}});"
			+ "window.addEventListener(\"touchend\",function(h){"
			+ "if(Date.now()-touchTime>300){return}"
			+ "try{var f=h.changedTouches[0];var g=f.screenX;"
			+ "var d=f.screenY;var c=g-touchX;var b=d-touchY;"
			+ "if(c*c+b*b<=100){if(skipElenent(f)){return}"
			+ "if(isSelection()){return}touchTimerID=window.setTimeout("
			+ "function(){getJmpWord(f.clientX,f.clientY)},250)}"
			+ "}catch(i){}touchX=0;touchY=0})}"
			+ "if(window.addEventListener){window.addEventListener(\"load\",init,false)"
			+ "}else{window.attachEvent(\"onload\",init)}"
			+ "function isBlueDict(){return true};";
			
	/**
	 * Opens a style element and leaves it open; the default extraHtml "</style><body>" closes it.
	 * sethighlight swaps the two classes here, so the selected element shows white on green and
	 * the others black on yellow. The bd_hr rule styles the dashed separator that bdHrDiv emits.
	 */
	private static String cssHighlight = "<style type=\"text/css\">"
			+"@font-face {font-family:Kingsoft Phonetic Plain; src: url('file:///android_asset/fonts/KingSoft.ttf')}"
			+ ".highlight1{border-radius: 0.2em;background:green;color:white;}"
			+ ".highlight{border-radius: 0.2em;background:#ff0;color:black;}"
			+ "div.bd_hr{margin-top:15px;margin-bottom:15px;border-top: 1px dashed gray;}";

	/**
	 * Declares the BlueIpa face that bodyFontIpa's font-family list names first; it is kept
	 * separate from cssHighlight.
	 */
	private static String cssIpaFont = "@font-face {font-family:BlueIpa; src: url('file:///android_asset/fonts/Ipa.ttf');font-style: normal;font-weight:normal;} ";

	/**
	 * Encoding code handed to every encodeText call; it is fixed at construction, so the setters
	 * re-encode in the same one.
	 */
	private int encoding;
	/**
	 * Defines resizeImage(), which init() in both page scripts calls unconditionally on load. It
	 * is therefore always set, to an empty function when resizing is off, rather than left
	 * undefined.
	 */
	public byte[] resizeScript;
	public byte[] bodyFontIpa;
	public byte[] bodyLineHeight;
	public byte[] bodyFontDict;
	/**
	 * Starts with <html> and an open <script> element; closeScriptTag is its matching close.
	 */
	public byte[] scriptPage = null;
	public byte[] closeScriptTag = null;
	public byte[] mddExistMarker = null;
	public byte[] cssHighlightBytes = null;
	public byte[] cssIpaBytes = null;
	public byte[] extraHtml = null;
	public byte[] closeBodyTag = null;
	public byte[] entryPrefix = null;
	public byte[] rcPrefix = null;
	public byte[] soundPrefix = null;
	public byte[] refPrefix = null;
	public byte[] nclickPrefix = null;
	public byte[] linkPrefix = null;
	public byte[] filePrefix = null;
	public byte[] httpPrefix = null;
	public byte[] httpsPrefix = null;
	public byte[] bdHrDiv;
	public byte[] bdBodyDiv;
	public byte[] divClose;

    /**
     * MainApp.takeWordMode, adjustImage and lineHeight are read only here; later changes reach
     * this template only through the matching setter.
     */
    public PageTemplate(int encoding){
		this.encoding=encoding;
        linkPrefix = MdxDictionary.encodeText("@@@LINK=",encoding,false);
        entryPrefix = MdxDictionary.encodeText("entry://",encoding,false);
        rcPrefix = MdxDictionary.encodeText("rc",encoding,false);
        soundPrefix = MdxDictionary.encodeText("sound://",encoding,false);
        filePrefix = MdxDictionary.encodeText("file://",encoding,false);
        httpPrefix = MdxDictionary.encodeText("http://",encoding,false);
        httpsPrefix = MdxDictionary.encodeText("https://",encoding,false);
        closeBodyTag = MdxDictionary.encodeText("</body></html>",encoding,false);
        refPrefix = MdxDictionary.encodeText("ref",encoding,false);
        nclickPrefix = MdxDictionary.encodeText("nclick=",encoding,false);
        closeScriptTag = MdxDictionary.encodeText("</script>",encoding,false);
		mddExistMarker = MdxDictionary.encodeText("<span class=\"MddExist\"></span>",encoding,false);
		bdHrDiv = MdxDictionary.encodeText("<div class =\"bd_hr\"></div>",encoding,false);
		bdBodyDiv = MdxDictionary.encodeText("<div class =\"bd_body\">",encoding,false);
		divClose = MdxDictionary.encodeText("</div>",encoding,false);
		cssHighlightBytes = MdxDictionary.encodeText(cssHighlight,encoding,false);
		cssIpaBytes = MdxDictionary.encodeText(cssIpaFont,encoding,false);
		setExtraHtml("</style><body>");
		setScriptMode(MainApp.takeWordMode);
		setResizeEnabled(MainApp.adjustImage);
		setLineHeight(MainApp.lineHeight);
    }

	/**
	 * Any nonzero mode chooses the touch script. There, a tap that skipElenent lets through, and
	 * that leaves no text selected, starts a 250 ms timer that the next touchstart cancels.
	 * getJmpWord then hit-tests the point again and goes on only if the element's text and class
	 * still match those recorded during the tap. If that element is not yet split, walk wraps its
	 * text nodes into 'dict' elements of class dword, skipping onclick elements and links, and the
	 * point is hit-tested once more. Elements whose id starts with ctrl_div_ also count as
	 * clickable.
	 */
	public void setScriptMode(int viewMode){
		if(viewMode==0) {
			scriptPage = MdxDictionary.encodeText(scriptBasic, encoding, false);		
		}else{	
			// In the touch script, insertNode cuts a text node into runs. From the start character
			// it keeps taking characters from the same code range, or spaces; for one range it
			// takes exactly one extra code unit. Any other character becomes a one-character run.
			// It returns the run length, which processNode adds to its index. OnTouchWord joins up
			// to 20 neighbouring dword runs on each side, stopping once a side reaches 20
			// characters, and alerts '*' + left length + ':' + the whole text. For example, 'the '
			// + 'cat' + ' sat' gives '*4:the cat sat'.
			scriptPage = MdxDictionary.encodeText(scriptTouch, encoding, false);		
		}		
	}
	
	public void setExtraHtml(String html){
		extraHtml = MdxDictionary.encodeText(html, encoding, false);
	}
	public void setResizeEnabled(boolean b){
		if(b){
			// Images wider than the screen get auto height and a 100% max width, and any image
			// without its own max-width also gets 100%.
			resizeScript= MdxDictionary.encodeText("function resizeImage()"
					+ "{for(var i=0;i<document.images.length;i++){"
					+ "var img=document.images[i];"
					+ "if(img.width>window.screen.width){"
					+ "img.style.height=\"auto\";"
					+ "img.style.maxWidth=\"100%\";"
					+ "}else if(img.style.maxWidth==\"\")"
					+ "img.style.maxWidth=\"100%\";"
					+ "}}",
					encoding, false);
		}else{
			resizeScript= MdxDictionary.encodeText("function resizeImage(){}"
					, encoding, false);
		}
	}
	
	/**
	 * Levels 1 to 4 give line heights of 125%, 150%, 175% and 200%; any other value, including 0,
	 * sets no line height. Each level yields three rules: one with the BlueIpa font first, one
	 * with the BlueDict font first, and one with line height only.
	 */
	public void setLineHeight(int lineHeight){
		String codeIpa;
		String codeDict;
		String codeLine;
		switch(lineHeight){
		case 1:
			codeIpa="body{font-family:BlueIpa,DroidSans, arial, sans-serif;line-height:125%;}";
			codeDict="body{font-family:BlueDict,DroidSans, arial, sans-serif;line-height:125%;}";
			codeLine="body{line-height:125%;}";
			break;
		case 2: 			
			codeIpa="body{font-family:BlueIpa,DroidSans, arial, sans-serif;line-height:150%;}";
			codeDict="body{font-family:BlueDict,DroidSans, arial, sans-serif;line-height:150%;}";
			codeLine="body{line-height:150%;}";
			break;
		case 3:
			codeIpa="body{font-family:BlueIpa,DroidSans, arial, sans-serif;line-height:175%;}";
			codeDict="body{font-family:BlueDict,DroidSans, arial, sans-serif;line-height:175%;}";
			codeLine="body{line-height:175%;}";
			break;
		case 4: 			
			codeIpa="body{font-family:BlueIpa,DroidSans, arial, sans-serif;line-height:200%;}";
			codeDict="body{font-family:BlueDict,DroidSans, arial, sans-serif;line-height:200%;}";
			codeLine="body{line-height:200%;}";
			break;			
		default:
			codeIpa="body{font-family:BlueIpa,DroidSans, arial, sans-serif;}";
			codeDict="body{font-family:BlueDict,DroidSans, arial, sans-serif;}";
			codeLine="";
			break;
		}
		
		bodyFontIpa = MdxDictionary.encodeText(codeIpa,encoding,false);
		bodyFontDict = MdxDictionary.encodeText(codeDict,encoding,false);
		bodyLineHeight = MdxDictionary.encodeText(codeLine,encoding,false);
	}
}
