/*
 * Holds a two-player Cribbage game as an immutable value and advances it one move at a time. apply
 * copies the fields into mutable lists, changes them for the current phase and builds a new state
 * through next, whose constructor copies them again and runs validate. A round goes from discard
 * (phase 0) through pegging (phase 1) to the show (phase 2), whose move redeals from the stored
 * seed with the dealer swapped. viewFor masks hidden cards and the seed for chosen players, and
 * encode and decode turn any state into a 19-field text line that equals and hashCode compare.
 */
package com.obvora.core.cribbage;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Immutable two-player Cribbage state for discard, pegging, counting and redeal.
 *
 * <p>Full state tracks stock, crib, original counting hands and in-play hands. Views expose
 * current hands only to viewers while retaining hand sizes and all face-up table information.
 */
public final class CribbageState implements CardGameState {
  public static final int TARGET = 121;

  /**
   * total is the pegging count since the last reset; passed holds one bit per player who has said
   * go in this count; last is the index of whoever laid the latest card, or -1.
   */
  private final Player turn; private final int phase, dealer, round, total, passed, last; private final long seed;
  /**
   * sizes keeps hand sizes even when a view hides the hand; peg holds only the cards laid since
   * the count last reset.
   */
  private final int[] scores, sizes; private final List<Card> stock, crib, starter, peg;
  /**
   * originals are the counting hands: the dealt six minus discards, so pegged cards stay in them
   * while hands shrink.
   */
  private final List<List<Card>> hands, originals; private final Set<Player> viewers;

  private CribbageState(Player turn,int phase,int dealer,int round,int total,int passed,int last,long seed,int[] s,
      List<Card>stock,List<Card>crib,List<Card>starter,List<Card>peg,List<List<Card>>h,List<List<Card>>o,int[] sz,Set<Player>v){
    this.turn=turn;this.phase=phase;this.dealer=dealer;this.round=round;this.total=total;this.passed=passed;this.last=last;
    // A null stock and a non-null viewer set mark a view; a full state has null viewers and a
    // real stock.
    this.seed=seed;this.scores=s.clone();this.sizes=sz.clone();this.stock=stock==null?null:List.copyOf(stock);
    this.crib=List.copyOf(crib);this.starter=List.copyOf(starter);this.peg=List.copyOf(peg);this.hands=copy(h);this.originals=copy(o);
    this.viewers=v==null?null:Set.copyOf(v);validate();
  }

  /**
   * Null entries mark hidden hands and survive both copies; copy makes unmodifiable lists, and
   * mutable makes editable ones for apply.
   */
  private static List<List<Card>> copy(List<List<Card>>v){List<List<Card>>r=new ArrayList<>();for(var l:v)r.add(l==null?null:List.copyOf(l));return Collections.unmodifiableList(r);}
  private static List<List<Card>> mutable(List<List<Card>>v){List<List<Card>>r=new ArrayList<>();for(var l:v)r.add(l==null?null:new ArrayList<>(l));return r;}

  public static CribbageState deal(Rng rng){
    // The first draw is shifted 30 bits above the second to form the seed; dealer index 1 means
    // player index 0 discards first.
    return deal(((long)rng.nextInt(1<<30) << 30) ^ rng.nextInt(1<<30), 0, new int[2], 1);
  }

  private static CribbageState deal(long seed,int round,int[] scores,int dealer){
    // Each round reshuffles from the same seed offset by the round times a fixed multiplier, so
    // the seed and the round number reproduce any deal.
    List<Card>deck=Deck.shuffled(new SeededRng(seed+round*-7046029254386353131L));List<List<Card>>h=new ArrayList<>();
    for(int p=0;p<2;p++){List<Card>c=new ArrayList<>(deck.subList(p*6,p*6+6));c.sort(Comparator.comparingInt(Card::id));h.add(c);}
    // Cards 0-5 and 6-11 become the hands, sorted by id, and the other 40 form the stock; the same
    // lists start as both hands and counting hands.
    return new CribbageState(Player.of(1-dealer),0,dealer,round,0,0,-1,seed,scores,deck.subList(12,Card.DECK_SIZE),List.of(),List.of(),List.of(),h,h,new int[]{6,6},null);
  }

  public GameRules rules(){return CribbageRules.INSTANCE;} @Override public int players(){return 2;}
  @Override public Player toMove(){return turn;} @Override public Piece pieceAt(int s){return null;}
  @Override public boolean isFullView(){return viewers==null;} @Override public Set<Player> viewers(){return viewers==null?Set.of():viewers;}
  @Override public boolean handVisible(Player p){return hands.get(p.ordinal())!=null;}
  @Override public List<Card> hand(Player p){return handVisible(p)?hands.get(p.ordinal()):List.of();} @Override public int handSize(Player p){return sizes[p.ordinal()];}
  /**
   * The stock size is derived from the phase because a view has no stock: 40 before the cut, 39
   * after.
   */
  public int drawPileSize(){return phase==0?40:39;} public List<Card>discardPile(){return starter;} public List<Card>crib(){return crib;}
  public List<Card>starter(){return starter;} public List<Card>pegging(){return peg;}
  public List<Card>countingHand(Player p){List<Card>h=originals.get(p.ordinal());return h==null?List.of():h;}
  public int score(Player p){return scores[p.ordinal()];} public int phase(){return phase;} public int dealer(){return dealer;} public int round(){return round;} public int runningTotal(){return total;}
  @Override public String phaseKey(){return phase==0?"discard":phase==1?"pegging":"next_round";}

  public static int value(Card c){return Math.min(10,c.rank());}
  /** Deterministically score a counting hand of up to five cards including the cut. */
  public static int score(List<Card>hand,Card cut){return score(hand,cut,false);}
  public static int score(List<Card>hand,Card cut,boolean crib){
    List<Card>c=new ArrayList<>(hand); if(cut!=null)c.add(cut); if(c.size()>5)throw new IllegalArgumentException("Counting hand exceeds five cards");
    // Fifteens: every nonempty subset (at most 31 for five cards) summing to 15 adds 2.
    int points=0; for(int m=1;m<(1<<c.size());m++){int sum=0;for(int i=0;i<c.size();i++) if((m&(1<<i))!=0)sum+=value(c.get(i)); if(sum==15)points+=2;}
    // Pairs: a rank held v times adds v*(v-1), so 2 for a pair, 6 for three, 12 for four.
    int[]n=new int[14];for(Card x:c)n[x.rank()]++;for(int v:n)points+=v*(v-1);
    // Runs: each maximal stretch of three or more consecutive ranks adds its length times the
    // product of its rank counts; 3,4,4,5 gives 3 × 2 = 6. start then skips past the stretch.
    for(int start=1;start<=13;start++) if(n[start]!=0){int end=start,mult=1;while(end<=13&&n[end]>0)mult*=n[end++];
      if(end-start>=3)points+=(end-start)*mult;start=end-1;}
    // Flush and nobs need a four-card hand and a cut: five of a suit gives 5, four in hand gives 4
    // except in the crib, and a jack of the cut's suit gives 1.
    if(cut!=null&&hand.size()==4){boolean flush=hand.stream().allMatch(x->x.suit()==Lists.first(hand).suit()); if(flush){if(cut.suit()==Lists.first(hand).suit())points+=5;else if(!crib)points+=4;}
      if(hand.stream().anyMatch(x->x.rank()==Card.JACK&&x.suit()==cut.suit()))points++;}
    return points;
  }

  public static int peggingScore(List<Card>seq){
    // Scores the newest card against the whole count: 2 for reaching 15 or 31, pairs from the
    // trailing equal ranks, and the longest suffix of three or more cards forming a run in any
    // order; 4,6,5 scores 2 + 3.
    if(seq.isEmpty())return 0; int total=seq.stream().mapToInt(CribbageState::value).sum(); int p=(total==15||total==31)?2:0;
    int n=seq.size(),same=1;for(int i=n-2;i>=0&&seq.get(i).rank()==Lists.last(seq).rank();i--)same++;p+=same*(same-1);
    for(int len=n;len>=3;len--){int[]ranks=seq.subList(n-len,n).stream().mapToInt(Card::rank).sorted().toArray();boolean run=true;
      for(int i=1;i<ranks.length;i++)if(ranks[i]!=ranks[i-1]+1){run=false;break;}if(run){p+=len;break;}}
    return p;
  }

  @Override public List<Move> legalMoves(){
    // A view lists moves only when the player to move is one of its viewers.
    if(status().isOver()||(!isFullView()&&!viewers.contains(turn)))return List.of();
    if(phase==2)return List.of(new Move(List.of(),"next_round")); List<Move>m=new ArrayList<>();
    // Pegging offers only cards that keep the count at 31 or less; with none, pass is the only
    // move.
    for(Card c:hand(turn)) if(phase==0||total+value(c)<=31) m.add(Move.place(c.id(),phase==0?"crib":"peg"));
    if(phase==1&&m.isEmpty())m.add(Move.PASS);return List.copyOf(m);
  }
  @Override public Optional<Move> findMove(int from,int to,String mode){return legalMoves().stream().filter(m->m.from()==from&&m.to()==to&&Objects.equals(m.promotion(),mode)).findFirst();}

  @Override public CribbageState apply(Move move){
    if(!isFullView())throw new IllegalStateException("Cannot apply a client view");
    if(!isLegal(move))throw new IllegalArgumentException("Illegal cribbage move");
    // The show's single move deals the next round, keeping the scores and swapping the dealer.
    if(phase==2)return deal(seed,round+1,scores,1-dealer);
    List<List<Card>>h=mutable(hands),o=mutable(originals);List<Card>st=new ArrayList<>(stock),cr=new ArrayList<>(crib),cut=new ArrayList<>(starter),pg=new ArrayList<>(peg);
    int[]sc=scores.clone(),sz=sizes.clone(); int actor=turn.ordinal(),other=1-actor;
    if(phase==0){Card c=Card.of(move.to());h.get(actor).remove(c);o.get(actor).remove(c);sz[actor]--;cr.add(c);
      // With both hands at four, the stock's last card is cut, a jack gives the dealer 2, and the
      // non-dealer leads pegging.
      if(sz[0]==4&&sz[1]==4){Card s=Lists.removeLast(st);cut.add(s);if(s.rank()==Card.JACK)sc[dealer]+=2;
        return next(Player.of(1-dealer),1,0,0,-1,sc,st,cr,cut,pg,h,o,sz);}
      // The turn goes to the opponent while they still hold more than four, so sizes go 6/6, 5/6,
      // 5/5, 4/5, 4/4.
      return next(Player.of(sz[other]>4?other:actor),0,0,0,-1,sc,st,cr,cut,pg,h,o,sz);}
    // The count continues if the opponent still has cards and has not also passed.
    if(move.isPass()){int np=passed|(1<<actor);if((np&3)!=3&&sz[other]!=0)return next(Player.of(other),1,total,np,last,sc,st,cr,cut,pg,h,o,sz);
      // Otherwise the last player to lay a card scores 1 for the go, and the player after them
      // leads, or the other player if they are out of cards. Total, passes and sequence then
      // reset.
      if(last>=0)sc[last]++;int lead=last<0?other:1-last;if(sz[lead]==0)lead=1-lead;return next(Player.of(lead),1,0,0,-1,sc,st,cr,cut,List.of(),h,o,sz);}
    // The card stays in the counting hand; the sequence passed to peggingScore includes it and
    // sums to nt.
    Card c=Card.of(move.to());h.get(actor).remove(c);sz[actor]--;pg.add(c);int nt=total+value(c);sc[actor]+=peggingScore(pg);
    // The last card earns 1 unless it made 31, which already scored 2. The show then counts the
    // non-dealer's hand, the dealer's hand and the crib in that order, skipping the rest once
    // either score reaches TARGET.
    if(sz[0]+sz[1]==0){if(nt!=31)sc[actor]++;for(int p:new int[]{1-dealer,dealer}) if(sc[0]<TARGET&&sc[1]<TARGET)sc[p]+=score(o.get(p),Lists.first(cut));
      if(sc[0]<TARGET&&sc[1]<TARGET)sc[dealer]+=score(cr,Lists.first(cut),true);
      return next(Player.of(1-dealer),2,nt,0,actor,sc,st,cr,cut,pg,h,o,sz);}
    // A count of 31 resets the count, and the opponent leads if they still hold cards.
    if(nt==31)return next(Player.of(sz[other]>0?other:actor),1,0,0,-1,sc,st,cr,cut,List.of(),h,o,sz);
    // Otherwise the opponent plays next unless they have passed in this count or are out of cards.
    return next(Player.of((passed&(1<<other))==0&&sz[other]!=0?other:actor),1,nt,passed,actor,sc,st,cr,cut,pg,h,o,sz);
  }

  private CribbageState next(Player t,int ph,int total,int passed,int last,int[]sc,List<Card>st,List<Card>cr,List<Card>cut,
      List<Card>pg,List<List<Card>>h,List<List<Card>>o,int[]sz){
    // Dealer, round and seed carry over, and the result is always a full state.
    return new CribbageState(t,ph,dealer,round,total,passed,last,seed,sc,st,cr,cut,pg,h,o,sz,null);
  }

  @Override public GameStatus status(){if(scores[0]>=TARGET)return GameStatus.ONE_WINS;if(scores[1]>=TARGET)return GameStatus.TWO_WINS;return GameStatus.IN_PROGRESS;}

  @Override public CribbageState viewFor(Set<Player>request){
    Set<Player>v=EnumSet.noneOf(Player.class);
    // Only players 0 and 1 that this state can already see are kept, so a view can be narrowed but
    // never widened.
    for(Player p:request)if(p.ordinal()<2&&(isFullView()||viewers.contains(p)))v.add(p);
    // In the show phase every counting hand is visible; otherwise only the viewers' hands are.
    List<List<Card>>h=new ArrayList<>(),o=new ArrayList<>();for(int p=0;p<2;p++){h.add(v.contains(Player.of(p))?hands.get(p):null);o.add(phase==2||v.contains(Player.of(p))?originals.get(p):null);}
    // Stock and seed are cleared, since the seed reproduces every shuffle, and the crib stays
    // hidden until the show.
    return new CribbageState(turn,phase,dealer,round,total,passed,last,0L,scores,null,phase==2?crib:List.of(),starter,peg,h,o,sizes,v);
  }

  /**
   * Hidden hands are written as # plus their size, hidden counting hands as ?, and the last field
   * is F for a full state or V followed by the sorted viewer codes.
   */
  @Override public String encode(){StringJoiner s=new StringJoiner(" ");s.add("C1").add(""+turn.code()).add(""+phase).add(""+dealer).add(""+round).add(""+total).add(""+passed).add(""+last).add(""+seed)
      .add(scores[0]+","+scores[1]).add(stock==null?"?":Deck.encode(stock)).add(Deck.encode(crib)).add(Deck.encode(starter)).add(Deck.encode(peg));
    for(int p=0;p<2;p++)s.add(hands.get(p)==null?"#"+sizes[p]:Deck.encode(hands.get(p)));for(int p=0;p<2;p++)s.add(originals.get(p)==null?"?":Deck.encode(originals.get(p)));
    s.add(viewers==null?"F":"V"+viewers.stream().sorted().map(p->String.valueOf(p.code())).reduce("",String::concat));return s.toString();}

  /**
   * The -1 limit keeps trailing empty fields. Any parse failure, including one from validate, is
   * rethrown as IllegalArgumentException.
   */
  public static CribbageState decode(String text){try{String[]f=text.split(" ",-1);if(f.length!=19||!f[0].equals("C1"))throw new IllegalArgumentException("Bad cribbage save");
    int[]sc=Arrays.stream(f[9].split(",",-1)).mapToInt(Integer::parseInt).toArray();List<List<Card>>h=new ArrayList<>(),o=new ArrayList<>();int[]sz=new int[2];
    for(int p=0;p<2;p++){String v=f[14+p];h.add(v.startsWith("#")?null:Deck.decode(v));sz[p]=v.startsWith("#")?Integer.parseInt(v.substring(1)):h.get(p).size();}
    for(int p=0;p<2;p++)o.add(f[16+p].equals("?")?null:Deck.decode(f[16+p]));Set<Player>v=null;if(!f[18].equals("F")){if(!f[18].startsWith("V"))throw new IllegalArgumentException("Bad view");v=EnumSet.noneOf(Player.class);for(char ch:f[18].substring(1).toCharArray())v.add(Player.fromCode(ch));}
    return new CribbageState(Player.fromCode(f[1].charAt(0)),Integer.parseInt(f[2]),Integer.parseInt(f[3]),Integer.parseInt(f[4]),Integer.parseInt(f[5]),Integer.parseInt(f[6]),Integer.parseInt(f[7]),Long.parseLong(f[8]),sc,f[10].equals("?")?null:Deck.decode(f[10]),Deck.decode(f[11]),Deck.decode(f[12]),Deck.decode(f[13]),h,o,sz,v);}
    catch(RuntimeException failure){throw new IllegalArgumentException("Invalid cribbage save",failure);}}

  /**
   * Every constructor call runs this, so dealt, moved and decoded states all pass these checks.
   */
  private void validate(){
    if(turn.ordinal()>1||phase<0||phase>2||dealer<0||dealer>1||round<0||total<0||total>31||passed<0||passed>3||last<-1||last>1||scores.length!=2||sizes.length!=2||hands.size()!=2||originals.size()!=2)throw new IllegalArgumentException("Bad cribbage dimensions");
    // The starter is empty only while discarding, and the pegging sequence must sum to the running
    // total.
    if(Arrays.stream(scores).anyMatch(n->n<0)||Arrays.stream(sizes).anyMatch(n->n<0||n>6)||starter.size()!=(phase==0?0:1)||peg.stream().mapToInt(CribbageState::value).sum()!=total)throw new IllegalArgumentException("Bad cribbage phase");
    for(int p=0;p<2;p++)if(hands.get(p)!=null&&hands.get(p).size()!=sizes[p])throw new IllegalArgumentException("Bad hand count");
    // Pegged cards are still in the counting hands, so peg is not counted separately here.
    if(isFullView()){if(stock==null||originals.contains(null)||hands.contains(null))throw new IllegalArgumentException("Masked full state");Set<Card>c=new HashSet<>();int n=0;for(var pile:List.of(stock,crib,starter,originals.get(0),originals.get(1)))for(Card card:pile){if(!c.add(card))throw new IllegalArgumentException("Duplicate card");n++;}
      // The counting hand must contain the current hand and match its size while discarding, and
      // hold 4 cards after that.
      if(n!=Card.DECK_SIZE||stock.size()!=(phase==0?40:39))throw new IllegalArgumentException("Lost cards");for(int p=0;p<2;p++){if(!originals.get(p).containsAll(hands.get(p))||originals.get(p).size()!=(phase==0?sizes[p]:4))throw new IllegalArgumentException("Bad counting hand");}
    }else if(stock!=null||seed!=0||viewers.stream().anyMatch(p->p.ordinal()>1))throw new IllegalArgumentException("Unmasked view");
  }

  /**
   * Equality compares encodings, so the seed, the viewers and every pile must all match.
   */
  @Override public boolean equals(Object other){return other instanceof CribbageState s&&encode().equals(s.encode());}
  @Override public int hashCode(){return encode().hashCode();}
}
