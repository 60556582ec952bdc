/*
 * Loads its game logic at run time by naming convention and forwards every overridden
 * CardGameActivity callback to that ExternalGame object. onCreate derives a class name from the
 * activity's local name, creates the instance, calls preInit with this activity and only then runs
 * super.onCreate. The super-prefixed methods expose the base class implementations that the
 * forwarding overrides would otherwise hide.
 */
package com.quameto.android.freecell;

import android.os.Bundle;

public class StubActivity extends CardGameActivity {

    @Override
public void onCreate(Bundle savedInstanceState) {
        try {
               // Every "Activity" in the local class name becomes "Game"; for example,
               // "FreecellActivity" gives "FreecellGame".
               String gameName = getLocalClassName().replace("Activity", "Game");
               Class<?> clazz = Class.forName(this.getPackageName()+"."+gameName);
               game = (ExternalGame)clazz.newInstance();
               game.preInit(this);
               // _initialized is set only after the class loads, the instance is created and
               // preInit returns. Any exception skips it and is swallowed, and super.onCreate
               // still runs.
               _initialized = true;
        } catch (Exception e) {
              }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public  void  onCreateDecks(){
    	game.onCreateDecks();
    }
    
    @Override
    public  void  onCreateAllCards(){
    	game.onCreateAllCards();
    }
    
    @Override
    public  void  onDealCards(){
    	game.onDealCards();
    }
    
    @Override
    public   void   onCardDoubleClick( SolitaireCardRef  card){
    	game.onCardDoubleClick(card);
    }
    
    @Override
    public   void   onBaseClick( SolitaireDeckRef  base){
    	game.onBaseClick(base);
    }
    
    @Override
    public   void   onEmptyBaseClick(){
    	game.onEmptyBaseClick();
    }
    
    @Override
    public   SolitaireCardRef    onGetBottomCard( SolitaireCardRef  firstcard){
    	return game.onGetBottomCard(firstcard);
    	
    }
    
    @Override
    public   int   onGetDropIndex( SolitaireDeckRef  place,  SolitaireDeckRef  where,  int  whereIndex){
    	return game.onGetDropIndex(place, where,  whereIndex);
    }
    
    @Override
    public   boolean    checkForNoMoves(){
    	return game.checkForNoMoves();
    	
    }
    
    @Override
    public   boolean    isGameFinished(){
    	return game.isGameFinished();
    	
    }
    
    @Override
    public   boolean    isCardAcceptable(SolitaireDeckRef     toDeck,  SolitaireCardRef   fromCard){
    	return game.isCardAcceptable(toDeck, fromCard);
    	
    }
    
    @Override
    public   int   tryCardToHome( SolitaireCardRef   scard){
    	return game.tryCardToHome(scard);
     }
    
    /**
     * Calls the base dropCards directly, bypassing the override below that forwards to the game.
     */
    public  boolean   superDropCards( SolitaireCardRef   scard){
    	return super.dropCards(scard);
    }
    
    @Override
    public   boolean    dropCards( SolitaireCardRef   scard){
		return game.dropCards(scard);
	}
    
    @Override
    public   void   onCardClick( SolitaireCardRef   card){
    	game.onCardClick(card);
    }
    
    @Override
    public   void   autoHomeMove(){
    	game.autoHomeMove();
    }

    /**
     * Reaches the base autoHomeMove(boolean) without going through the forwarding override.
     */
    public void superAutoHomeMove(boolean initial) {    	
        super.autoHomeMove(initial);
    }
    
    @Override
    public   void   autoHomeMove(boolean  initial){
         game.autoHomeMove(initial);
     }
    
    @Override
    public   boolean    loadUndo(){
    	return game.loadUndo();
    	
    }
    
    /**
     * Reaches the base loadUndo without going through the forwarding override.
     */
    public   boolean    superLoadUndo(){
    	return super.loadUndo();
    	
    }
 
}
