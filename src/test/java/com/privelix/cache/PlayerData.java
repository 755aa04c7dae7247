/*
 * Lazily loaded test entity mapped to tab_player_data, keyed in the cache by playerId and kind.
 * The tests store it directly, then load it by id, by player or by key map. extField comes from
 * BaseExtBean.
 */
package com.privelix.cache;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.annotation.CacheKey;
import com.privelix.cache.bean.BaseExtBean;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A player's lazily loaded rows, for the tests: playerId is the playerid key, kind a second key.
 */
@Entity
@Table(name = "tab_player_data")
@BeanInfo(loadtype = BeanInfo.LOAD_TYPE_LAZY)
public class PlayerData extends BaseExtBean {

    private static final long serialVersionUID = 1L;

    private int playerId;

    private int kind;

    private int score;

    /**
     * The only getter marked playerid = true; a second one would make the class fail to register.
     */
    @Basic
    @CacheKey(playerid = true)
    @Column(name = "player_id")
    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    /**
     * An ordinary cache key; with playerId it makes the two keys BeanUtilTest counts.
     */
    @Basic
    @CacheKey()
    @Column(name = "kind")
    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    @Basic
    @Column(name = "score")
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
