/*
 * Maps a fixed 640×416 logical board onto the screen rectangle bx, by, bw, bh, so callers draw
 * panels, text, cards and buttons in board units and the x, y, w and h helpers convert them to
 * pixels. Every draw that takes an action records a Hit in screen pixels in the caller's list,
 * which the constructor clears, and the static click method resolves presses against that list.
 * When an animation is set, card rectangles pass through it before drawing and hit registration.
 * While CaptureRun is capturing, text and button geometry is also logged in board units for
 * captureLayout.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Draws an expansion screen's 640×416 board from the shared GUI drawing primitives. */
final class ExpansionCanvas {      
    /**
     * Clickable rectangle in screen pixels, inclusive on the left and top edges and exclusive on
     * the right and bottom.
     */
    record Hit(int x, int y, int w, int h, Runnable action, String label) {
        Hit(int x, int y, int w, int h, Runnable action) { this(x, y, w, h, action, "Board target"); }
        boolean contains(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }
    private final List<String> layout = new ArrayList<>();
    final GuiGraphicsExtractor g; final Font font; final int bx, by, bw, bh; private final List<Hit> hits;
    int mouseX = Integer.MIN_VALUE, mouseY = Integer.MIN_VALUE;
    /**
     * Reverses the x helper, so a mouse at screen x 740 with bx 100 and bw 1280 maps to
     * (640)*640/1280 = 320 on the board.
     */
    int localMouseX() { return Math.round((mouseX - bx) * 640f / bw); }
    int localMouseY() { return Math.round((mouseY - by) * 416f / bh); }
    List<Hit> hits() { return hits; }
    ExpansionCardAnimation animation;

    /**
     * Clearing the shared list here leaves it holding only targets drawn through this canvas.
     */
    ExpansionCanvas(GuiGraphicsExtractor g,Font f,int x,int y,int w,int h,List<Hit>hits){this.g=g;font=f;bx=x;by=y;bw=w;bh=h;this.hits=hits;hits.clear();}
    /**
     * With bw 1280, board x 320 becomes bx + 640; sizes scale the same way but never drop below
     * one pixel.
     */
    int x(double v){return bx+(int)Math.round(v*bw/640);} int y(double v){return by+(int)Math.round(v*bh/416);}
    int w(double v){return Math.max(1,(int)Math.round(v*bw/640));} int h(double v){return Math.max(1,(int)Math.round(v*bh/416));}
    /**
     * Both corners are converted separately, so fills that meet in board units also meet on screen
     * without rounding gaps.
     */
    void fill(int ax,int ay,int aw,int ah,int c){int l=x(ax),t=y(ay);g.fill(l,t,Math.max(l+1,x(ax+aw)),Math.max(t+1,y(ay+ah)),c);}
    void label(String s,int x,int y,int c){ label(Component.literal(s), x, y, c); }
    /**
     * Width runs to board x 616, leaving a 24-unit right margin.
     */
    void label(Component s,int x,int y,int c){paintText(s,x,y,Math.max(1,616-x),c,false,TTFonts.Face.BODY,1.5f,"text");}
    /**
     * The width is twice the distance to the nearer of the 24 and 616 margins, so cx 100 gives
     * 2*76 = 152.
     */
    void centre(String s,int cx,int y,int c){ centreIn(s, cx, y, Math.max(1, 2 * Math.min(cx - 24, 616 - cx)), c); }
    void labelIn(String s,int x,int y,int width,int c){paintText(Component.literal(s),x,y,width,c,false,TTFonts.Face.BODY,1.5f,"text");}
    void centreIn(String s,int cx,int y,int width,int c){paintText(Component.literal(s),cx,y,width,c,true,TTFonts.Face.BODY,1.5f,"text");}
    void caption(String s,int cx,int y,int width,int c){paintText(Component.literal(s),cx,y,width,c,true,TTFonts.Face.BODY,1.25f,"text");}
    int textWidth(String s){return Math.round(TTFonts.width(font,TTFonts.Face.BODY,Component.literal(s))*1.5f);}
    private void paintText(Component text,int px,int py,int maxWidth,int colour,boolean centred,TTFonts.Face face,float requested,String kind){
        int width=TTFonts.width(font,face,text);
        // Text shrinks below the requested scale only when it would overflow: width 200, maxWidth
        // 150 and requested 1.5 give size 0.75.
        float size=Math.min(requested,(float)Math.max(1,maxWidth)/Math.max(1,width));
        int scaledW=Math.round(width*size),scaledH=Math.round((face.capHeight+3)*size);
        recordLayout(kind,text.getString(),centred?px-scaledW/2:px,py,scaledW,scaledH);
        SelectionOutline.paint(g,()->{
            g.pose().pushMatrix(); g.pose().translate(x(px),y(py));
            // The size is in board units, so it is multiplied by the board-to-screen ratio on each
            // axis.
            g.pose().scale(size*bw/640f,size*bh/416f);
            if(centred){TTFonts.drawCentred(g,font,face,text,0,0,colour);}else{TTFonts.draw(g,font,face,text,0,0,colour);}
            g.pose().popMatrix();
        });
    }
    /**
     * Brackets and the pipe are replaced so they stay unambiguous as entry delimiters; each entry
     * starts with a space, which is why captureLayout joins with no separator.
     */
    private void recordLayout(String kind,String text,int x,int y,int w,int h){if(CaptureRun.isCapturing()) layout.add(" "+kind+"["+text.replace('[','(').replace(']',')').replace('|','/')+"]="+x+","+y+","+w+","+h);}
    String captureLayout(){return String.join("",layout);}
    void background(){ NativeCardMatArt.background(g, bx, by, bw, bh); }
    void panel(int x,int y,int w,int h){ ControlArt.panel(g, x(x), y(y), w(w), h(h)); }
    void overlayPanel(int x,int y,int w,int h){SelectionOutline.paint(g,()->ControlArt.panel(g,x(x),y(y),w(w),h(h)));}
    /**
     * A null card draws a back with identity 0.
     */
    void card(Card c,int x,int y,int w,int h,Runnable a){cardInstance(c,c==null?0:c.id(),x,y,w,h,a);}
    void cardInstance(Card c,int identity,int x,int y,int w,int h,Runnable a){
        ExpansionCardAnimation.Rect r = new ExpansionCardAnimation.Rect(x(x), y(y), w(w), h(h));
        // Only face-up cards are animated; backs stay at their target.
        if (c != null && animation != null) r = animation.card(identity, r);
        if (c == null) NativeCardArt.back(g, r.x(), r.y(), r.w(), r.h());
        else NativeCardArt.face(g, r.x(), r.y(), r.w(), r.h(), c);
        // The hit uses the animated rectangle, so clicks follow where the card is drawn this
        // frame.
        if (a != null) hits.add(new Hit(r.x(), r.y(), r.w(), r.h(), a, c == null ? "Face-down pile" : c.toString()));
    }
    void hit(int x,int y,int w,int h,Runnable a){hit(x,y,w,h,"Board target "+x+", "+y,a);}
    void hit(int x,int y,int w,int h,String label,Runnable a){hits.add(new Hit(x(x),y(y),w(w),h(h),a,label));}

    /**
     * Odd quarter turns swap width and height, so the animation tracks the turned box, and
     * faceTurned receives the dimensions swapped back to card orientation; no hit is registered.
     */
    void cardTurned(Card c,int x,int y,int w,int h,int quarterTurns){
        int turnedW=(quarterTurns&1)==0?w(w):h(h), turnedH=(quarterTurns&1)==0?h(h):w(w);
        ExpansionCardAnimation.Rect r = new ExpansionCardAnimation.Rect(x(x), y(y), turnedW, turnedH);
        if (animation != null) r = animation.card(c.id(), r);
        NativeCardArt.faceTurned(g, r.x(), r.y(), (quarterTurns & 1) == 0 ? r.w() : r.h(), (quarterTurns & 1) == 0 ? r.h() : r.w(), c, quarterTurns);
    }

    void button(String s,int x,int y,int w,int h,boolean enabled,Runnable a){
        // Hover is tested in the 640×416 logical board coordinates.
        boolean hover = localMouseX() >= x && localMouseX() < x + w && localMouseY() >= y && localMouseY() < y + h;
        recordLayout("button", s, x, y, w, h);
        Runnable paintButton = () -> ControlArt.button(g, x(x), y(y), w(w), h(h), enabled, hover);
        // Disabled buttons paint at once; enabled ones paint at once unless deferRectangle accepts
        // the painter.
        if (!enabled || !SelectionOutline.deferRectangle(g, x(x), y(y), w(w), h(h), paintButton)) paintButton.run();
        // The scale is capped at 1.5, at the cap height that fits in h-12, and at the text width
        // that fits in w-24.
        float scale=Math.min(1.5f,(float)Math.max(1,h-12)/TTFonts.Face.BOLD.capHeight);
        int width=TTFonts.width(font,TTFonts.Face.BOLD,Component.literal(s));
        scale=Math.min(scale,(float)Math.max(1,w-24)/Math.max(1,width));
        // The top offset centres the scaled cap height inside the button.
        paintText(Component.literal(s),x+w/2,y+Math.round((h-TTFonts.Face.BOLD.capHeight*scale)/2f),w-24,enabled?0xfff4e4bc:0xffaaa58f,true,TTFonts.Face.BOLD,scale,"buttonText");
        if (enabled) hit(x, y, w, h, s, a);
    }

    /** Label and score rendered as one button. */
    void scoreRow(String label,String score,int x,int y,int w,int h,boolean enabled,boolean called,Runnable a){
        // The score box is a fixed 46 units at the right after a 6-unit gap, so w 200 leaves a
        // 148-unit label area.
        int scoreW=46, gap=6, labelW=w-scoreW-gap;
        boolean hover=localMouseX()>=x&&localMouseX()<x+w&&localMouseY()>=y&&localMouseY()<y+h;
        recordLayout("button", label, x, y, w, h);
        Runnable paintButton = () -> {
            fill(x, y, labelW, h, 0xff587367); fill(x+1, y+1, labelW-2, h-2, enabled && hover ? 0xff355c4d : 0xff234638);
            fill(x+w-scoreW, y, scoreW, h, 0xff8b997b); fill(x+w-scoreW+1, y+1, scoreW-2, h-2, called ? 0xffecddad : 0xffd6d5b8);
        };
        if (!enabled || !SelectionOutline.deferRectangle(g, x(x), y(y), w(w), h(h), paintButton)) paintButton.run();
        paintText(Component.literal(label),x+9,y+7,labelW-18,enabled?0xfff3eacd:0xffb8c7b6,false,TTFonts.Face.BOLD,1.5f,"buttonText");
        // The score is requested at scale 2 and shrinks to fit 36 units.
        paintText(Component.literal(score),x+w-scoreW/2,y+Math.round((h-TTFonts.Face.BOLD.capHeight*2f)/2f),scoreW-10,0xff193a2e,true,TTFonts.Face.BOLD,2f,"score");
        if (enabled) hit(x, y, w, h, label, a);
    }

    void flatIconButton(String icon,String title,int x,int y,int w,int h,boolean enabled,Runnable a){iconButton(icon,title,x,y,w,h,enabled,a);}
    void iconButton(String icon,String title,int x,int y,int w,int h,boolean enabled,Runnable a){
        boolean hover=localMouseX()>=x&&localMouseX()<x+w&&localMouseY()>=y&&localMouseY()<y+h;
        // Known icon names select a mark for NativeTableArt.icon; any other name uses 12.
        int mark=switch(icon){case "left"->6;case "right"->7;case "rotate"->4;case "knock"->8;case "bank"->16;case "discard"->11;case "gin"->8;case "rematch"->4;case "draw"->11;case "roll"->10;default->12;};
        recordLayout("button",title,x,y,w,h);
        // The icon is at most w(22) and stays 4 board units inside each edge; disabled icons are
        // tinted grey and the colour is reset afterwards.
        Runnable paintButton=()->{ControlArt.button(g,x(x),y(y),w(w),h(h),enabled,hover);int iconSize=Math.min(w(22),Math.min(w(w)-w(8),h(h)-h(8)));if(!enabled)GuiArt.setColor(g,.55f,.55f,.55f,1f);NativeTableArt.icon(g,mark,x(x)+w(w)/2-iconSize/2,y(y)+h(h)/2-iconSize/2,iconSize);GuiArt.setColor(g,1f,1f,1f,1f);};
        if(!enabled||!SelectionOutline.deferRectangle(g,x(x),y(y),w(w),h(h),paintButton))paintButton.run();
        if(enabled)hit(x,y,w,h,title,a);
        // The tooltip shows on hover whether or not the button is enabled.
        tooltip(title,x,y,w,h);
    }
    void tooltip(String words,int x,int y,int w,int h){
        if(localMouseX()<x||localMouseX()>=x+w||localMouseY()<y||localMouseY()>=y+h)return;
        SelectionOutline.paint(g,()->{
            // The box is at most the board width, kept inside the board horizontally, and placed 3
            // pixels below the target.
            Component text=TTFonts.Face.BODY.literal(words);int tw=Math.min(bw,font.width(text)+16),tx=Math.clamp(x(x+w/2)-tw/2,bx,bx+bw-tw),ty=y(y+h)+3;
            // If it would pass the board bottom, it moves above the target instead.
            if(ty+20>by+bh)ty=Math.max(by,y(y)-23);
            g.fill(tx,ty,tx+tw,ty+20,0xf0242d28);TTFonts.draw(g,font,TTFonts.Face.BODY,text,tx+8,ty+6,0xfff2dfb3);
        });
    }
    /**
     * Searching from the last hit lets the most recently drawn target win where targets overlap;
     * only that one action runs, and false means nothing was hit.
     */
    static boolean click(List<Hit> hits,double x,double y){for(int i=hits.size()-1;i>=0;i--)if(hits.get(i).contains(x,y)){hits.get(i).action.run();return true;}return false;}
}
