package jp.garrerix.shogunfd;

import android.graphics.Paint;
import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CharacterComparison")
class TMessageFormat {
    static final int SpeedUser=-1;
    
    private class ParseCommandResult{
        private String com="";
        private Map<String,String> params=new HashMap<>();
        private int index;
    }
    
    class Indent{
        char c='\0';
        int offset=0;
    }
    
    private class ParseStatus{
        final CMes mes=new CMes();
        final CName name=new CName();
        int speed=SpeedUser;
        Indent indent=new Indent();
        TMessageItem currentItem;
        Point currentPoint;
        boolean top=true;
        int plainTextBeginLine=0;
        boolean noProhibition=false;
    }
    
    private class Message {
        
        String getText(){
            return replaced==null?original:replaced;
        }
        
        String original=null;
        String replaced=null;
        String keyName=null;
        String filename=null;
        Point point=new Point(Integer.MAX_VALUE,Integer.MAX_VALUE); //Integer.MAX_VALUEは未指定
        int textSize=-1;
        int rubySize=-1;
        int color=0;
        boolean append=false; //付け足しフラグ
        List<String> voice=new ArrayList<>();
    }
    
    private class Config{
        final CMes mes=new CMes();
        final CName name=new CName();
        Map<String,Integer> colors;
        int linkColor;
        boolean vertical;
    }
    
    private class CMes{
        int width;
        int pitchx;
        int pitchy;
        int textSize;
        int rubySize;
        int rubyOffset;
        int color;
        int shadowColor;
        int borderColor;
        final Point point=new Point(0,0);
        
        void set(CMes mes){
            width=mes.width;
            pitchx=mes.pitchx;
            pitchy=mes.pitchy;
            textSize=mes.textSize;
            rubySize=mes.rubySize;
            rubyOffset=mes.rubyOffset;
            color=mes.color;
            shadowColor=mes.shadowColor;
            borderColor=mes.borderColor;
        }
    }
    
    private class CName{
        int pitchx;
        int pitchy;
        int textSize;
        int color;
        int shadowColor;
        int borderColor;
        boolean brackets;
        final Point point=new Point(0,0);
        
        void set(CName name){
            pitchx=name.pitchx;
            pitchy=name.pitchy;
            textSize=name.textSize;
            color=name.color;
            shadowColor=name.shadowColor;
            borderColor=name.borderColor;
            brackets=name.brackets;
        }
    }
    
    private static final int RubyAlignLeft=0;
    private static final int RubyAlignCenter=1;
    private static final int RubyAlignRight=2;
    private static final int RubyAlignExpand=3;
    
    private Avg avg;
    private Config config=new Config();
    private List<Message> messages=new ArrayList<>();
    private StringBuilder plainText=new StringBuilder();
    TMessageItem mesItem=new TMessageItem();
    TMessageItem nameItem=new TMessageItem(); //名前表示
    private List<List<String>> voiceList= new ArrayList<>();
    private Paint paint;
    private int plainTextBegin;
    private int plainTextCurrent;
    
    TMessageFormat(Avg avg){
        this.avg=avg;
        this.paint=new Paint();
        this.paint.setTypeface(avg.typeface);
        this.clearText();
    }
    
    private Message getCurrentMessage(){
        return this.getCurrentMessage(false);
    }
    
    private Message getCurrentMessage(boolean append){
        Message mes;
        if(this.messages.isEmpty()){
            mes=new Message();
            this.messages.add(mes);
            mes.point.set(0,0);
        }
        else{
            mes=this.messages.get(this.messages.size()-1);
        }
        if(!append&&mes.original!=null){
            mes=new Message();
            this.messages.add(mes);
        }
        return mes;
    }
    
    void setConfig(TMessageConfig.Config config) {
        this.config.mes.width=config.mes.frame_width-config.mes.offset_x;
        this.config.mes.pitchx=config.mes.pitch_x;
        this.config.mes.pitchy=config.mes.pitch_y;
        this.config.mes.textSize=config.mes.text_size;
        this.config.mes.rubySize=config.mes.ruby_size;
        this.config.mes.rubyOffset=config.mes.ruby_offset;
        this.config.mes.color=config.mes.color;
        this.config.mes.shadowColor=config.mes.shadow_color;
        this.config.mes.borderColor=config.mes.border_color;
        
        this.config.name.pitchx=config.name.pitch_x;
        this.config.name.pitchy=config.name.pitch_y;
        this.config.name.textSize=config.name.text_size;
        this.config.name.color=config.name.color;
        this.config.name.shadowColor=config.name.shadow_color;
        this.config.name.borderColor=config.name.border_color;
        this.config.name.brackets=config.name.brackets;
        
        this.config.colors=config.colors;
        this.config.linkColor=config.linkColor;
        this.config.vertical=config.vertical;
    }
    
    void clearText(){
        this.plainText.setLength(0);
        this.messages.clear();
        this.nameItem.clear();
        this.mesItem.clear();
        this.plainTextBegin=0;
    }
    
    private void setText(String text, String filename, boolean append) {
        if(text!=null){
            Message mes=this.getCurrentMessage();
            mes.original=text;
            mes.filename=filename;
            mes.append=append;
        }
    }
    
    void setText(List<String> splitText, String filename, boolean append) {
        if(splitText!=null){
            if(append){
                this.plainTextBegin=0;
            }
            for(String txt:splitText){
                if(txt!=null){
                    this.setText(txt,filename,append);
                    append=false;
                }
            }
        }
    }
    
    void setTextSize(int size) {
        this.getCurrentMessage().textSize=size;
    }
    
    void setRubySize(int size) {
        this.getCurrentMessage().rubySize=size;
    }
    
    void setColor(int color) {
        this.getCurrentMessage().color=color;
    }
    
    void locate(int x,int y) {
        this.getCurrentMessage().point.set(x,y);
    }
    
    void locatex(int x) {
        this.getCurrentMessage().point.x=x;
    }
    
    void locatey(int y) {
        this.getCurrentMessage().point.y=y;
    }
    
    void setVoice(String obj){
        if(obj!=null){
            Message mes=this.getCurrentMessage(true);
            mes.voice.add(obj);
        }
    }
    
    void setLog(){
        this.avg.tlog.set(this.plainText.toString(),this.voiceList.isEmpty()?null:this.voiceList);
    }
    
    String getPlainText(){
        return this.plainText.toString();
    }
    
    void parse(){
        //メッセージ配置を再計算する
        ParseStatus stat=new ParseStatus();
        stat.mes.set(this.config.mes);
        stat.name.set(this.config.name);
        stat.currentItem=this.mesItem;
        stat.currentPoint=stat.mes.point;
        
        this.nameItem.clear();
        this.mesItem.clear();
        this.plainText.setLength(0);
        this.voiceList.clear();
        this.plainTextCurrent=0;
        
        //名前の設定
        int nameColor=stat.mes.color;
        String keyName=null;
        String name=null;
        for(Message msg:this.messages){
            if(msg.original==null) break;
            if(msg.replaced!=null){
                keyName=msg.keyName;
                break;
            }
            int begin=msg.original.indexOf('\u3010');
            int end=msg.original.indexOf('\u3011');
            if(begin>=0 && end>=0){
                String[] nm=msg.original.substring(begin+1,end).split("/");
                if(nm.length==1){
                    name=nm[0];
                }
                else{
                    name=nm[1];
                }
                keyName=nm[0];
                StringBuffer buf=new StringBuffer();
                buf.append(msg.original.substring(0,begin+1));
                buf.append(name);
                buf.append(msg.original.substring(end));
                msg.replaced=buf.toString();
                msg.keyName=keyName;
                break;
            }
        }
        //名前の色設定
        if(keyName!=null && this.config.colors.containsKey(keyName)){
            nameColor=this.config.colors.get(keyName);
        }
        stat.mes.color=nameColor;
        
        TMessageItem.Link link=null;
        int linkColor=0;
        boolean noIndent=false;
        int emIndex=0;
        String nextRubyText=null;
        for(Message mes:this.messages){
            if(mes.original==null) break;
            if(mes.textSize==0) stat.mes.textSize=this.config.mes.textSize;
            else if(mes.textSize>0) stat.mes.textSize=mes.textSize;
            if(mes.rubySize==0) stat.mes.rubySize=this.config.mes.rubySize;
            else if(mes.rubySize>0) stat.mes.rubySize=mes.rubySize;
            if(mes.point.x!=Integer.MAX_VALUE) stat.mes.point.x=mes.point.x;
            if(mes.point.y!=Integer.MAX_VALUE) stat.mes.point.y=mes.point.y;
            else if(!this.mesItem.isItemNoMessage() && !mes.append) stat.mes.point.y+=this.mesItem.getCurrentLine().maxSize+this.config.mes.pitchy;
            if(mes.color!=0) stat.mes.color=mes.color;
            String text=this.avg.tScriptMessage.get(mes.filename,mes.original);
            
            //前のメッセージに続ける場合の改行処理
            if(stat.currentItem.items.size()>0){
                if(!mes.append){
                    this.comNewLine(stat.currentPoint,stat.indent);
                    stat.top=true;
                }
                else {
                    stat.currentItem.newLine(stat.currentPoint);
                }
            }
            else {
                stat.currentItem.clear(stat.currentPoint);
                stat.top=true;
            }
            int nameOldLines=this.nameItem.lines.size()-1;
            int mesOldLines=this.mesItem.lines.size()-1;
            if(this.plainTextCurrent<=this.plainTextBegin) {
                stat.plainTextBeginLine=mesOldLines;
            }
            if(!mes.voice.isEmpty()){
                for(String str: mes.voice){
                    this.mesItem.addVoice(str);
                }
                this.voiceList.add(new ArrayList<>(mes.voice));
            }
            
            for(int i=0;i<text.length();) {
                char chr=text.charAt(i++);
                if('['==chr) {
                    ParseCommandResult result=this.parseCommand(text,i);
                    i=result.index;
                    if(result.params.size()==0){
                        int idx=result.com.indexOf('\'');
                        if(idx>0){
                            result.params.put("str",result.com.substring(0,idx));
                            result.params.put("text",result.com.substring(idx+1));
                            result.com="eruby";
                        }
                    }
                    
                    if("r".equals(result.com)) {
                        stat.mes.point.y+=this.getLineSize(this.mesItem,this.mesItem.lines.size()-1,this.config.mes.textSize)+this.config.mes.pitchy;
                        this.comNewLine(stat.currentPoint,stat.indent);
                    }
                    else if("l".equals(result.com)) {
                        this.mesItem.addCom("wait");
                    }
                    else if("np".equals(result.com)) {
                        stat.noProhibition=true; 
                    }
                    else if("/np".equals(result.com)) {
                        stat.noProhibition=false; 
                    }
                    else if("font".equals(result.com)) {
                        String param;
                        if((param=result.params.get("size"))!=null) {
                            int size=Integer.parseInt(param);
                            stat.mes.textSize=size==0?this.config.mes.textSize:size;
                        }
                        if((param=result.params.get("color"))!=null) {
                            stat.mes.color=this.getColor(param, nameColor, stat.mes.color);
                        }
                        if((param=result.params.get("shadowcolor"))!=null) {
                            stat.mes.shadowColor=this.getColor(param, this.config.mes.shadowColor, stat.mes.shadowColor);
                        }
                        if(((param=result.params.get("bordercolor"))!=null)||(param=result.params.get("edgecolor"))!=null) {
                            stat.mes.borderColor=this.getColor(param, this.config.mes.borderColor, stat.mes.borderColor);
                        }
                        if((param=result.params.get("rubysize"))!=null) {
                            stat.mes.rubySize=Integer.parseInt(param);
                        }
                        if((param=result.params.get("rubyoffset"))!=null) {
                            stat.mes.rubyOffset=Integer.parseInt(param);
                        }
                    }
                    else if("ch".equals(result.com)) {
                        String param=result.params.get("text");
                        int bup=stat.speed;stat.speed=0;
                        if(param!=null) {
                            int begin=this.mesItem.items.size();
                            int length=param.length();
                            int last=length-1;
                            for(int j=0;j<=last;j++){
                                if(j==last) stat.speed=bup;
                                stat.top=this.addOneText(param.charAt(j), stat,emIndex,'\uFFFF');
                            }
                            if(nextRubyText!=null) {
                                this.addRuby(stat,begin,length,nextRubyText,RubyAlignCenter);
                                nextRubyText=null;
                            }
                        }
                        ++emIndex;
                    }
                    else if("ruby".equals(result.com)) {
                        String param;
                        if((param=result.params.get("text"))!=null) {
                            nextRubyText=param;
                        }
                    }
                    else if("eruby".equals(result.com)) {
                        String txt;
                        String str=result.params.get("str");
                        String ruby=result.params.get("text");
                        String align=result.params.get("align");
                        int rubyAlign=RubyAlignExpand;
                        if(align!=null) {
                            if("l".equals(align)||"left".equals(align)) rubyAlign=RubyAlignLeft;
                            else if("r".equals(align)||"right".equals(align)) rubyAlign=RubyAlignRight;
                            else if("c".equals(align)||"center".equals(align)) rubyAlign=RubyAlignCenter;
                            else rubyAlign=RubyAlignExpand;
                        }
                        String condition;
                        boolean doShow=!((condition=result.params.get("cond"))!=null && !this.avg.tScript.checkExpression(condition));
                        if(ruby!=null) {
                            if(str!=null) {
                                int repeatId=doShow?emIndex:-1;
                                int begin=this.mesItem.items.size();
                                txt=str;
                                int length=str.length();
                                for(int j=0;j<length;j++){
                                    stat.top=this.addOneText(txt.charAt(j), stat,repeatId,'\uFFFF');
                                }
                                if(doShow) {
                                    this.addRuby(stat,begin,length,ruby,rubyAlign);
                                    ++emIndex;
                                }
                                nextRubyText=null;
                            }
                            else if(doShow) {
                                nextRubyText=ruby;
                            }
                        }
                    }
                    else if("emb".equals(result.com)) {
                        String param;
                        if((param=result.params.get("exp"))!=null) {
                            String txt=this.avg.localdata.flags.getLocalFlag(param);
                            if(txt!=null) {
                                int length=txt.length();
                                for(int j=0;j<length;j++){
                                    stat.top=this.addOneText(txt.charAt(j),stat,-1,'\uFFFF');
                                }
                            }
                        }
                    }
                    else if("locate".equals(result.com)) {
                        String x;
                        String y;
                        if((x=result.params.get("x"))!=null) {
                            stat.mes.point.x=this.avg.tScript.getExpression(x.charAt(0)=='&'?x.substring(1):x);
                        }
                        if((y=result.params.get("y"))!=null) {
                            stat.mes.point.y=this.avg.tScript.getExpression(y.charAt(0)=='&'?y.substring(1):y);
                        }
                        if(x!=null||y!=null) stat.currentItem.newLine(stat.currentPoint);
                    }
                    else if("nowait".equals(result.com)) {
                        stat.speed=0;
                    }
                    else if("endnowait".equals(result.com)) {
                        stat.speed=SpeedUser;
                    }
                    else if("delay".equals(result.com)) {
                        String param=result.params.get("speed");
                        if("user".equals(param)) stat.speed=SpeedUser;
                        else stat.speed=Integer.parseInt(param);
                    }
                    else if("link".equals(result.com)) {
                        String com=result.params.get("com");
                        String meta=result.params.get("param");
                        String color=result.params.get("color");
                        linkColor=this.getColor(color, this.config.linkColor, this.config.linkColor);
                        link=this.mesItem.addLink(com, meta, this.mesItem.items.size());
                    }
                    else if("/link".equals(result.com)) {
                        if(link!=null){
                            link.end=this.mesItem.items.size();
                            for(int j=link.begin;j<link.end;j++){
                                TMessageItem.Item item=this.mesItem.items.get(j);
                                item.color=linkColor;
                                if(item.ruby!=null){
                                    for(TMessageItem.Item ruby:item.ruby){
                                        ruby.color=linkColor;
                                    }
                                }
                            }
                            link=null;
                        }
                    }
                    else if("noindent".equals(result.com)) {
                        noIndent=true;
                    }
                    else if("se".equals(result.com)) {
                        String seName=null;int track=0,vol=100;
                        for(String key:result.params.keySet()){
                            if("track".equals(key)){
                                track=Integer.parseInt(result.params.get(key));
                            }
                            else if("volume".equals(key)){
                                vol=Integer.parseInt(result.params.get(key));
                            }
                            else {
                                if(result.params.get(key)==null) seName=key;
                            }
                        }
                        if(seName!=null) this.mesItem.addCom("se,"+seName+","+track+","+vol);
                    }
                }
                else if('\t' == chr) {
                }
                else { //ここから文字
                    if('\\' == chr) {
                        chr=(i<text.length()?text.charAt(i++):chr);
                    }
                    if('\u3010' == chr && this.mesItem.isItemNoMessage() && this.nameItem.isItemNoMessage()) {
                        stat.currentItem=this.nameItem;
                        if(this.config.name.brackets) this.addOne(this.nameItem, chr, stat.name.point, stat.name.textSize, stat.name.color, stat.name.shadowColor, stat.name.borderColor,stat.name.pitchy, 0,-1);
                    }
                    else if('\u3011' == chr && stat.currentItem==this.nameItem) {
                        stat.currentItem=this.mesItem;
                        if(this.config.name.brackets) this.addOne(this.nameItem, chr, stat.name.point, stat.name.textSize, stat.name.color, stat.name.shadowColor, stat.name.borderColor,stat.name.pitchy, 0,-1);
                    }
                    else if(stat.currentItem==this.nameItem) {
                        this.addOne(this.nameItem, chr, stat.name.point, stat.name.textSize, stat.name.color, stat.name.shadowColor, stat.name.borderColor,stat.name.pitchy, 0,-1);
                    }
                    else if((' ' == chr || '\u3000' == chr) && stat.mes.point.x==stat.indent.offset && this.mesItem.lines.size()>1){
                        //2行目以降の行頭の空白は無視する
                    }
                    else {
                        stat.top=this.addOneText(chr, stat,-1,i==text.length()?'\0':text.charAt(i));
                        if(nextRubyText!=null) {
                            this.addRuby(stat,this.mesItem.items.size()-1,1,nextRubyText,RubyAlignCenter);
                            nextRubyText=null;
                        }
                        if(!noIndent && stat.indent.c=='\0') {
                            if('\u300C' == chr || '\u300E' == chr || '\uFF08' == chr || '"' == chr) {
                                stat.indent.c=chr;stat.indent.offset=('"' == chr?stat.mes.textSize/2:stat.mes.textSize);
                            }
                            else{
                               stat.indent.c='\u0001'; 
                            }
                        }
                    }
                }
            }
            
            if(!this.nameItem.items.isEmpty()) {
                this.makePoint(this.nameItem,nameOldLines,this.config.name.textSize);
            }
            if(!this.mesItem.items.isEmpty()) {
                this.makePoint(this.mesItem,mesOldLines,this.config.mes.textSize);
            }
            ++this.plainTextCurrent;
        }
        this.plainTextBegin=this.plainTextCurrent;
        
        //プレーンテキストの作成
        int y=0;
        if(stat.plainTextBeginLine==0 && !this.nameItem.items.isEmpty()) {
            if(!this.config.name.brackets) this.plainText.append('\u3010');
            if(name!=null) this.plainText.append(name);
            else {
                for(TMessageItem.Item item:this.nameItem.items){
                    if(item.type==TMessageItem.TypeChr) {
                        this.plainText.append(item.c);
                    }
                }
            }
            if(!this.config.name.brackets) this.plainText.append('\u3011');
            y=-1;
        }
        for(int i=stat.plainTextBeginLine;i<this.mesItem.lines.size();i++) {
            int y2=this.mesItem.lines.get(i).point.y;
            if(y!=y2) this.plainText.append('\n');
            Pair beginEnd=this.mesItem.getBeginEnd(i);
            boolean first=true;
            for(int j=(int)beginEnd.first;j<(int)beginEnd.second;j++){
                TMessageItem.Item item=this.mesItem.items.get(j);
                if(item.type==TMessageItem.TypeChr) {
                    if(first&&item.x!=0&&y!=y2) this.plainText.append(this.getIndentChr(stat.indent));
                    first=false;
                    this.plainText.append(item.c);
                }
            }
            y=y2;
        }
    }
    
    private char getIndentChr(Indent indent){
        return indent.c=='"'?' ':'　';
    }
    
    private Pair<TMessageItem.Item,Integer> getChrBack(TMessageItem item,int begin,int current){
        TMessageItem.Item itm=null;
        int i;
        for(i=current;i>begin;i--){
            itm=item.items.get(i);
            if(itm.type==TMessageItem.TypeChr) break;
        }
        return new Pair<>(itm,i);
    }
    
    private int prohibition(TMessageItem item,int begin,int current){
        int idx=current;
        Pair<TMessageItem.Item,Integer> itmNext;
        while (idx>begin) {
            itmNext=this.getChrBack(item, begin, idx);
            Pair<TMessageItem.Item,Integer> itmEnd=this.getChrBack(item, begin, itmNext.second-1);
            if(itmNext.second> begin && !this.isNoTopOfLine(itmNext.first.c)
                    && itmEnd.second>begin && !this.isNoEndOfLine(itmEnd.first.c)
                    && (itmNext.first.gid==-1 || itmNext.first.gid!=itmEnd.first.gid)
                    ) {
                break;
            }
            else{
                idx=itmEnd.second;
            }
        }
        return idx>begin?idx:current;
    }
    
    private int linebreak(TMessageItem item,int begin,int current){
        int idx=current;
        Pair<TMessageItem.Item,Integer> itmNext;
        while (idx>begin) {
            itmNext=this.getChrBack(item, begin, idx);
            Pair<TMessageItem.Item,Integer> itmEnd=this.getChrBack(item, begin, itmNext.second-1);
            if(itmNext.second> begin && itmEnd.second>begin
                    && (!this.isNoLineBreak(itmNext.first.c) || !this.isNoLineBreak(itmEnd.first.c))
                    && (itmNext.first.gid==-1 || itmNext.first.gid!=itmEnd.first.gid)
                    ) {
                break;
            }
            else{
                idx=itmEnd.second;
            }
        }
        return idx>begin?idx:current;
    }
    
    private void adjustmentPoint(TMessageItem item,Point point,int idx) {
        for(int i=idx;i<item.items.size();i++) {
            TMessageItem.Item itm = item.items.get(i);
            if(!this.config.vertical) {
                itm.x = point.x; point.x += itm.pitch;
            }
            else {
                itm.y = point.y; point.y += itm.pitch;
            }
        }
    }
    
    private boolean addOneText(char chr, ParseStatus stat,int repeatId,char nextChr) {
        boolean top=false;
        this.addOne(this.mesItem, chr, stat.mes.point, stat.mes.textSize, stat.mes.color, stat.mes.shadowColor, stat.mes.borderColor,this.config.mes.pitchy, stat.speed,repeatId);
        if(stat.mes.point.x>this.config.mes.width) {
            
            TMessageItem.Line oldLine=this.mesItem.getCurrentLine();
            this.comNewLine(stat.mes.point,stat.indent);
            TMessageItem.Line currentLine=this.mesItem.getCurrentLine();
            
            top=false;
            //閉じの"は特別扱い
            if(!stat.noProhibition && !this.isNoTopOfLine(chr) && ('"' != chr || nextChr != '\0' && nextChr != ' ')) {
                top=true;
                currentLine.begin--;
                currentLine.begin=this.prohibition(this.mesItem, oldLine.begin, currentLine.begin);
                currentLine.begin=this.linebreak(this.mesItem, oldLine.begin, currentLine.begin);
                TMessageItem.Item item = this.mesItem.items.get(currentLine.begin);
                //行頭がスペースのときは消す
                if(item.type==TMessageItem.TypeChr && (item.c==' '||item.c=='　')){
                    this.mesItem.items.remove(currentLine.begin);
                }
                this.adjustmentPoint(this.mesItem, stat.mes.point, currentLine.begin);
            }
            stat.mes.point.y+=this.getLineSize(this.mesItem,this.mesItem.lines.size()-2,this.config.mes.textSize)+this.config.mes.pitchy;
            currentLine.point.y=stat.mes.point.y;
            top=!top;
        }
        else if(!stat.noProhibition && stat.top && this.mesItem.lines.size()>1 && this.isNoTopOfLine(chr)) {
            TMessageItem.Line oldLine=this.mesItem.lines.get(this.mesItem.lines.size()-2);
            TMessageItem.Line currentLine=this.mesItem.getCurrentLine();
            currentLine.begin--;
            currentLine.begin=this.prohibition(this.mesItem, oldLine.begin, currentLine.begin);
            currentLine.begin=this.linebreak(mesItem, oldLine.begin, currentLine.begin);
            TMessageItem.Item item = this.mesItem.items.get(currentLine.begin);
            //行頭がスペースのときは消す
            if(item.type==TMessageItem.TypeChr && (item.c==' '||item.c=='　')){
                this.mesItem.items.remove(currentLine.begin);
            }
            stat.mes.point.x=stat.indent.offset;
            this.adjustmentPoint(this.mesItem, stat.mes.point, currentLine.begin);
        }
        
        return top;
    }
    
    private int addOne(TMessageItem item,char chr,Point point,int textSize,int color,int shadowColor,int borderColor,int pitch,int speed,int repeatId) {
        int x=point.x,y=point.y;
        int result;
        if(!this.config.vertical) {
            this.paint.setTextSize(textSize);
            pitch=(int)this.paint.measureText(String.valueOf(chr), 0, 1);
            result=pitch;
            point.x+=pitch;
        }
        else {
            result=pitch;
            point.y+=pitch;
        }
        
        item.addChr(chr, x, y, textSize, color, shadowColor,borderColor, pitch,speed,repeatId);
        return result;
    }
    
    private void addRuby(ParseStatus stat,int begin,int count,String ruby,int rubyAlign) {
        //テキストの合計のサイズを取る
        int total=0;
        int end=begin+count;
        for(int i=begin;i<end;i++){
            total+=stat.currentItem.items.get(i).pitch;
        }
        int charPitch=0;
        int pitchStart=0;
        paint.setTextSize(stat.mes.rubySize);
        int rubyWidth=(int)paint.measureText(ruby);
        switch (rubyAlign){
            case RubyAlignLeft: pitchStart=0; break;
            case RubyAlignCenter: pitchStart=(total-rubyWidth)/2; break;
            case RubyAlignRight: pitchStart=total-rubyWidth; break;
            case RubyAlignExpand:
                if(total>rubyWidth && ruby.length()>1){
                    charPitch=total/(ruby.length()+1);
                    pitchStart=charPitch;
                }
                else{
                    pitchStart=(total-rubyWidth)/2;
                }
                break;
        }
        List<TMessageItem.Item> items=new ArrayList<>();
        for(int i=0;i<ruby.length();i++){
            char chr=ruby.charAt(i);
            int w=(int)this.paint.measureText(String.valueOf(chr));
            int fixPoint=(charPitch>0?pitchStart:pitchStart+w/2);
            TMessageItem.Item beginItem=stat.currentItem.items.get(begin);
            int bx=beginItem.x;
            int beginLength=Integer.MAX_VALUE;
            for(int j=begin;j<end;j++){
                TMessageItem.Item item = stat.currentItem.items.get(j);
                int td= Math.abs(item.x+item.pitch/2-bx-fixPoint);
                if(td<beginLength) {
                    beginItem=item;beginLength=td;
                }
            }
            if(beginItem.ruby==null){
                beginItem.ruby=new ArrayList<>();
            }
            TMessageItem.Item itm=new TMessageItem.Item(TMessageItem.TypeChr,chr,
                    pitchStart-(beginItem.x-bx)-(charPitch>0?w/2:0),0,stat.mes.rubySize,stat.mes.color,stat.mes.shadowColor,stat.mes.borderColor,w,0,-1);
            beginItem.ruby.add(itm);
            pitchStart+=(charPitch>0?charPitch:w);
        }
    }
    
    private void comNewLine(Point point,Indent indent) {
        if(!this.config.vertical) {
            point.x=indent.offset;
        }
        else {
            point.y=indent.offset;
        }
        this.mesItem.newLine(point);
    }
    
    
    private int getLineSize(TMessageItem item,int lineIdx,int defaultSize){
        TMessageItem.Line line=item.lines.get(lineIdx);
        int end=item.items.size();
        if(lineIdx<item.lines.size()-1){
            end=item.lines.get(lineIdx+1).begin;
        }
        for(int j=line.begin;j<end;j++) {
            TMessageItem.Item chr = item.items.get(j);
            if(chr.size>defaultSize) defaultSize=chr.size;
        }
        return defaultSize;
    }
    
    private void makePoint(TMessageItem item,int line,int defaultSize) {
        int lineIdx=item.lines.size();
        item.newLine();
        for(int i = line; i< lineIdx; i++) {
            TMessageItem.Line current=item.lines.get(i);
            int end=item.lines.get(i+1).begin;
            current.maxSize=defaultSize;
            current.totalSize=0;
           for(int j=current.begin;j<end;j++) {
               TMessageItem.Item chr= item.items.get(j);
               if(chr.size>current.maxSize) {
                   current.maxSize=chr.size;
               }
               current.totalSize+=chr.pitch;
           }
           
            int px=current.point.x;
            int py=current.point.y;
            for(int j=current.begin;j<end;j++) {
                TMessageItem.Item chr= item.items.get(j);
                if(!this.config.vertical) {
                    chr.x = px;
                    chr.y = py + current.maxSize - chr.size;
                    px += chr.pitch;
                }
                else {
                    chr.x = px;
                    chr.y = py;
                    py += chr.pitch;
                }
            }
        }
        
        item.lines.remove(lineIdx);
    }
    
    private ParseCommandResult parseCommand(String script,int index) {
        ParseCommandResult result= new ParseCommandResult();
        result.index=index;
        if(script==null) return result;
        for(;result.index<script.length();result.index++) {
            char c=script.charAt(result.index);
            if(!(' '==c || '\t' == c)) {
                break;
            }
        }
        int begin=result.index;
        for(;result.index<script.length();result.index++) {
            char c=script.charAt(result.index);
            if((' '==c || '\t' == c || ']' == c)) {
                break;
            }
        }
        if(result.index>begin) {
            result.com=script.substring(begin,result.index);
        }

        begin=result.index;
        String param="";
        int mode=0;
        //mode 9で終了
        for(;result.index<script.length() && mode!=9;) {
            char chr=script.charAt(result.index++);
            switch(mode) {
                //空白探し
                case 0:
                    if(' '==chr || '\t' == chr) {
                    }
                    else if(']' == chr) {
                        mode=9;
                    }
                    else {begin=result.index-1;mode=1;}
                    break;
                //パラメータ名
                case 1:
                    if(' '==chr || '\t' == chr || '=' == chr || ']' == chr) {
                        String str=script.substring(begin,result.index-1);
                        param=str;
                        if('=' == chr) {
                            mode=3;begin=result.index;
                        }
                        else if(']' == chr) {
                            result.params.put(str, null);mode=9;
                        }
                        else mode=2;
                    }
                    break;
                //空白か=探し
                case 2:
                    if('=' == chr) {
                        mode=3;begin=result.index;
                    }
                    else if(']' == chr) {
                        result.params.put(param, null);mode=9;
                    }
                    else if(' '==chr || '\t' == chr) {
                    }
                    else {
                        result.params.put(param, null);
                        begin=result.index-1;
                        param="";
                        mode=1;
                    }
                    break;
                //値探し
                case 3:
                    if(chr != ' ' && chr != '\t') {
                        if(']' == chr) {
                            result.params.put(param, null);mode=9;
                        }
                        else {
                            begin=result.index-1;mode=4;
                            //値の先頭の文字も引用符とエスケープを判定する
                            if('"' == chr) {
                                mode=5;
                            }
                            else if('\'' == chr) {
                                mode=6;
                            }
                            else if('\\' == chr) {
                                ++result.index;
                            }
                        }
                    }
                    break;
                //値
                case 4:
                    if(' '==chr || '\t' == chr || ']' == chr) {
                        String str=script.substring(begin,result.index-1);
                        int length=str.length();
                        if(length>=2){
                            char c=str.charAt(0);
                            if(c==str.charAt(length-1) && (c=='"'||c=='\'')){
                                
                                str=str.substring(1, length-1);
                            }
                        }
                        result.params.put(param, str);
                        param="";
                        if(']' == chr) {
                            mode=9;
                        }
                        else mode=0;
                    }
                    else if('"' == chr) {
                        mode=5;
                    }
                    else if('\'' == chr) {
                        mode=6;
                    }
                    else if('\\' == chr) {
                        ++result.index;
                    }
                    break;
                //ダブル引用符
                case 5:
                    if('"' == chr) {
                        mode=4;
                    }
                    else if('\\' == chr) {
                        ++result.index;
                    }
                    break;
                //シングル引用符
                case 6:
                    if('\'' == chr) {
                        mode=4;
                    }
                    else if('\\' == chr) {
                        ++result.index;
                    }
                    break;
            }
        }
        if(mode!=9 && param.length()>0) {
            result.params.put(param, script.substring(begin,result.index-1));
        }
        return result;
    }
    
    private static int getColor(String text,int defaultColor,int error) {
        if(text==null) return error;
        if(text.equals("default")) return defaultColor;
        long color;
        try{
            color=Long.decode(text);
        }
        catch(NumberFormatException e){
            return error;
        }
        if(color<0x1000000L){
            color=color|0xFFFFFFFFFF000000L;
        }
        return(int)color;
    }
    
    JSONArray getSaveData()throws JSONException{
        JSONArray array=new JSONArray();
        for(Message mes:this.messages){
            JSONObject obj=new JSONObject();
            obj.put("original", mes.original);
            obj.put("filename", mes.filename);
            obj.put("pointx", mes.point.x);
            obj.put("pointy", mes.point.y);
            obj.put("textSize", mes.textSize);
            obj.put("rubySize", mes.rubySize);
            obj.put("color", mes.color);
            obj.put("append", mes.append);
            JSONArray voiceArray=new JSONArray();
            for(String v:mes.voice){
                voiceArray.put(v);
            }
            obj.put("voice", voiceArray);
            array.put(obj);
        }
        return array;
    }
    
    boolean setSaveData(JSONArray array)throws JSONException{
        this.clearText();
        boolean result=false;
        for(int i = 0; i < array.length(); i++){
            JSONObject obj=array.getJSONObject(i);
            Message mes=new Message();
            mes.original=obj.optString("original",null);
            mes.filename=obj.optString("filename",null);
            mes.point.x=obj.getInt("pointx");
            mes.point.y=obj.getInt("pointy");
            mes.textSize=obj.getInt("textSize");
            mes.rubySize=obj.getInt("rubySize");
            mes.color=obj.getInt("color");
            mes.append=obj.getBoolean("append");
            JSONArray voiceArray=obj.getJSONArray("voice");
            for(int j=0;j<voiceArray.length();j++){
                mes.voice.add(voiceArray.getString(j));
            }
            this.messages.add(mes);
        }
        
        this.parse();
        if(array.length()==0) result=true;
        
        return result;
    }
    
    private boolean isNoEndOfLine(char c) {
        if( '[' == c || '(' == c || '\uFF08' == c || '\uFF5B' == c || '\u3008' == c || '\u300A' == c || '\u226A' == c
                || '\u300C' == c || '\u300E' == c || '\u3010' == c || '\u2018' == c || '\u201C' == c
                ) {
            return true;
        }
        return false;
    }
    
    private boolean isNoLineBreak(char c) {
        if('0' <= c && c <= '9' || 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z'
                || '\"' == c || '-' == c || '.' == c || ',' == c || '!' == c || '?' == c
                || '\u2026' == c || '\u2015' == c
                ) {
            return true;
        }
        return false;
    }
    
    private boolean isNoTopOfLine(char c) {
        if(']' == c || ')' == c || '\uFF09' == c || '\uFF5D' == c || '\u3009' == c || '\u300B' == c || '\u226B' == c
                || '\u300D' == c || '\u300F' == c || '\u3011' == c ||'\u309D' == c || '\u309E' == c || '\u30FC' == c
                || '\uFF5E' == c || '\u30A1' == c || '\u30A3' == c || '\u30A5' == c || '\u30A7' == c || '\u30A9' == c
                || '\u30C3' == c || '\u30E3' == c || '\u30E5'== c || '\u30E7' == c || '\u30EE' == c || '\u30F5' == c
                || '\u30F6' == c || '\u3041' == c || '\u3043' == c || '\u3045' == c || '\u3047' == c || '\u3049' == c
                || '\u3063' == c || '\u3083' == c || '\u3085' == c || '\u3087' == c || '\u308E' == c || '\u3001' == c
                || '\u3002' == c || '\u2015' == c || '\uFF0D' == c || '\u2026' == c || '\uFF01' == c || '\uFF1F' == c
                || '\u266A' == c || '.' == c || ',' == c || '\u2019' == c || '\u201D' == c || '\uFF0C' == c
                ) {
            return true;
        }
        return false;
    }
}
