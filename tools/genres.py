#!/usr/bin/env python3
"""
Writes the game's resources into src/main/resources/res (python3, standard library only, the
same bytes on every run): cfg (sheet, image and level counts, the image-by-level flags, the
sprite definitions, the sine table and the fonts), a (sprite sheets), t (strings), snd (silent
MIDI tunes), l0 and l1 (levels) and the flat-colour placeholder PNGs. All numbers big-endian, as
DataInputStream reads them. Run: python3 tools/genres.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def pk(fmt, *v):
    return struct.pack('>' + fmt, *v)


# ---------------------------------------------------------------- images
# Colours per role.
LEADER, MEMBER_A, MEMBER_B = 0x3060d0, 0x30b0c0, 0x9050c0
NPC, SHOP, ENEMY, SPIRIT, VILLAIN = 0x40a040, 0xe08020, 0xd03030, 0xf090c0, 0x402050
GOLD, NAVY, LIGHT, YELLOW = 0xd8b060, 0x1e2e50, 0x88b0e0, 0xffe040


def png(w, h, areas):
    """A PNG of flat-colour areas (x, y, w, h, rgb); the first one should cover the image."""
    px = [bytearray(w * 3) for _ in range(h)]
    for ax, ay, aw, ah, c in areas:
        for y in range(ay, ay + ah):
            for x in range(ax, ax + aw):
                px[y][x * 3:x * 3 + 3] = bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
    raw = b''.join(b'\0' + bytes(r) for r in px)

    def chunk(tag, data):
        return pk('I', len(data)) + tag + data + pk('I', zlib.crc32(tag + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def blocks(colours, size=40):
    """A row of square portraits, one colour each."""
    return (size * len(colours), size, [(i * size, 0, size, size, c) for i, c in enumerate(colours)])


# Image id -> (width, height, areas). Image 0 is never loaded: invisible sheets use it.
IMAGES = [
    None,
    (160, 60, [(0, 0, 160, 60, 0x2a5aa8)]),                                   # 1 intro logo
    (256, 64, [(0, 0, 256, 64, GOLD), (0, 0, 240, 30, 0x2a3f6e),             # 2 UI panel
               (240, 16, 16, 16, NAVY), (240, 32, 16, 16, LIGHT), (0, 30, 48, 20, 0x4a68a0),
               (48, 30, 16, 4, 0xe04040), (48, 34, 16, 4, 0x4080ff), (48, 38, 16, 8, 0x40c040),
               (64, 30, 8, 8, YELLOW), (72, 30, 20, 20, LEADER), (92, 30, 20, 20, MEMBER_A),
               (112, 30, 20, 20, MEMBER_B)]),
    blocks([LEADER, MEMBER_A, MEMBER_B, 0xc0c0c0, VILLAIN, 0xd0a070]),       # 3 bubble A: heroes, hermit, villain
    blocks([SPIRIT, 0x80a0c0, 0xa0a060, 0x8a6040, 0x6080a0, NPC]),           # 4 bubble B: spirit, chief (3), villagers (5)
    (28, 24, [(0, 0, 28, 24, LEADER)]),                                       # 5 leader
    (28, 24, [(0, 0, 28, 24, MEMBER_A)]),                                     # 6 member A (type 4, look of type 7)
    (28, 24, [(0, 0, 28, 24, MEMBER_B)]),                                     # 7 member B (type 6, look of type 5)
    (28, 24, [(0, 0, 28, 24, NPC)]),                                          # 8 villagers
    (28, 24, [(0, 0, 28, 24, SHOP)]),                                         # 9 shopkeeper
    (28, 24, [(0, 0, 28, 24, ENEMY)]),                                        # 10 monsters
    (16, 24, [(0, 0, 16, 12, 0xd8a030), (0, 12, 16, 12, 0x5a3a18)]),         # 11 chest: closed / opened
    (8, 6, [(0, 0, 8, 6, YELLOW)]),                                           # 12 talk cursor
    (28, 28, [(0, 0, 28, 28, 0xfff8c0)]),                                     # 13 effects
    (48, 16, [(0, 0, 16, 16, 0x7a6a5a), (16, 0, 16, 16, 0x4a3020), (32, 0, 16, 16, 0x9a70e0)]),  # 14 tiles
    (28, 24, [(0, 0, 28, 24, SPIRIT)]),                                       # 15 spirit girl (type 9)
    (28, 24, [(0, 0, 28, 24, VILLAIN)]),                                      # 16 villain (type 14)
]
SPLASH = (240, 320, [(0, 0, 240, 320, 0x1a2a48), (20, 60, 200, 80, 0x3a5a98), (0, 250, 240, 70, 0x10182a)])
TITLE = (200, 60, [(0, 0, 200, 60, 0xc8a060)])

# ---------------------------------------------------------------- sheets (/res/a)
# Frame: (sx, sy, w, h, ox, oy); drawn with its top-left at (x - ox, y - oy).
CHAR = [(0, 0, 16, 24, 8, 24), (0, 0, 16, 22, 8, 22), (0, 0, 24, 24, 8, 24),   # stand, step, strike
        (0, 0, 16, 20, 8, 20), (0, 0, 28, 12, 14, 12), (0, 0, 16, 18, 8, 18)]  # hurt, lying, crouch
PORTRAITS = [(i * 40, 0, 40, 40, 0, 40) for i in range(6)]                     # anchored bottom-left


def panel_frames():
    f = [(240, 0, 4, 4, 0, 0)] * 52                       # gold 4x4 corners and edges by default
    f[0] = (0, 0, 240, 30, 120, 0)                        # tab header, centred
    f[1] = (0, 50, 200, 2, 100, 0)                        # separator line, centred
    f[3] = (240, 0, 8, 8, 0, 0)                           # corner ornament
    f[4] = (0, 30, 48, 20, 0, 0)                          # button
    for i in range(15, 31):
        f[i] = (240, 32, 4, 4, 0, 0)                      # light borders of layouts 2 and 3
    f[31], f[32] = (48, 30, 4, 3, 0, 0), (48, 34, 4, 3, 0, 0)   # HP, MP bar fill
    f[34] = (240, 16, 16, 16, 0, 0)                       # centre fill
    f[35] = (64, 30, 8, 6, 4, -22)                        # battle cursor, second frame
    f[39], f[40], f[48] = [(72 + 20 * i, 30, 20, 20, 0, 0) for i in range(3)]  # party faces
    f[41] = f[43] = (240, 0, 4, 12, 0, 0)                 # loading bar ends
    f[42] = (240, 16, 4, 12, 0, 0)                        # loading bar middle
    f[44] = (48, 38, 4, 6, 0, 0)                          # loading bar fill
    f[45] = (64, 30, 8, 6, 4, 0)                          # "more" arrow
    f[46] = (64, 30, 8, 6, 4, -24)                        # battle cursor (drawn 60 px above the feet)
    f[47] = (64, 30, 6, 6, 0, 0)                          # menu cursor
    return f


S_INTRO, S_PANEL, S_BUBBLE_A, S_BUBBLE_B, S_PORTRAIT, S_LEADER, S_MEMBER_A, S_MEMBER_B, S_NPC, \
    S_SHOP, S_ENEMY, S_CHEST, S_CURSOR, S_EFFECT, S_TILES, S_NONE, S_SPIRIT, S_VILLAIN = range(18)
SHEETS = [
    (1, [(0, 0, 40, 15, 20, 8), (0, 0, 80, 30, 40, 15), (0, 0, 120, 45, 60, 23), (0, 0, 160, 60, 80, 30)]),
    (2, panel_frames()),
    (3, PORTRAITS), (4, PORTRAITS), (3, PORTRAITS),
    (5, CHAR), (6, CHAR), (7, CHAR), (8, CHAR), (9, CHAR), (10, CHAR),
    (11, [(0, 0, 16, 12, 8, 12), (0, 12, 16, 12, 8, 12)]),
    (12, [(0, 0, 8, 6, 4, 34), (0, 0, 8, 6, 4, 37)]),
    (13, [(0, 0, 12, 12, 6, 18), (0, 0, 20, 20, 10, 22), (0, 0, 28, 28, 14, 26)]),
    (14, [(0, 0, 16, 16, 0, 0), (16, 0, 16, 16, 0, 0), (32, 0, 16, 16, 0, 0)]),  # wall, door, pad
    (0, [(0, 0, 1, 1, 0, 0)]),
    (15, CHAR), (16, CHAR),
]

# ---------------------------------------------------------------- sprite definitions
# Anim: (speedX, speedY, loop, [(sheetFrame or 255, ticks, [(dx, dy) markers]), ...]).
NONE = 255
BLANK = (0, 0, 1, [(NONE, 1, [])])
HIT = [(12, 0)]                                       # marker 0 of the strike frame: the hit moment


def char_anims(enemy):
    a = [(0, 0, 1, [(0, 8, [])])] * 4                                          # 0-3 idle L R D U
    a += [(sx, sy, 1, [(1, 4, []), (0, 4, [])]) for sx, sy in ((-3, 0), (3, 0), (0, 3), (0, -3))]
    a += [(0, 0, 1, [(0, 8, []), (1, 8, [])]),                                 # 8 battle idle
          (0, 0, 0, [(0, 3, []), (2, 1, HIT), (2, 3, []), (0, 3, [])]),        # 9 attack
          (0, 0, 0, [(5, 4, []), (2, 1, HIT), (2, 3, []), (0, 3, [])]),        # 10 skill
          (0, 0, 0, [(3, 4, []), (0, 4, [])]),                                 # 11 hurt
          (0, 0, 0, [(5, 8, [])]),                                             # 12 defend
          (0, 0, 0, [(3, 4, []), (4, 4, [])])]                                 # 13 death, holds
    a.append((0, 0, 0, [(4, 8, [])]) if enemy else                             # 14 dead (holds) /
             (0, 0, 0, [(1, 4, []), (0, 4, []), (1, 4, []), (0, 4, [])]))      #    item use, victory
    return a


def zone(behaviour, choice, bounds):
    """Type 1 kind: marker0 = (behaviour: 0 walk-in jump, 1 fire, 2 battle zone, 3 inert,
    choice: 1..columns loads level choice-1), marker1 dx 1 = its cells bound the camera."""
    return (0, 0, 1, [(NONE, 1, [(behaviour, choice), (bounds, 0)])])


ZONES = [zone(3, 0, 1),   # 0 default camera bounds (cells = the walkable map)
         zone(3, 0, 0),   # 1 unused
         zone(0, 2, 0),   # 2 door to level 1, lands on kind 3
         zone(3, 0, 0),   # 3 landing from kind 2
         zone(1, 1, 0),   # 4 door to level 0 (opens with fire or a tap), lands on kind 5
         zone(3, 0, 0),   # 5 landing from kind 4
         zone(2, 0, 0),   # 6 battle zone: its cells hold the enemies; battle at kind 7
         zone(3, 0, 1),   # 7 arena: its cells are the battle screen
         zone(0, 0, 0),   # 8 pad: moves the party to kind 9 in the same level
         zone(3, 0, 0)]   # 9 landing from kind 8
EFFECT = [(0, 0, 0, [(0, 3, []), (1, 4, []), (2, 3, [])])] * 3
CHAR_BOX, NO_BOX = (-8, -16, 8, 0), (0, 0, 0, 0)
PARTY_TYPES = {3: S_LEADER, 4: S_MEMBER_A, 6: S_MEMBER_B}
NPC_TYPES = {5: S_MEMBER_B, 7: S_MEMBER_A, 9: S_SPIRIT, 12: S_NPC, 19: S_NPC, 20: S_NPC, 21: S_NPC,
             22: S_NPC, 23: S_NPC, 24: S_NPC, 25: S_NPC, 26: S_NPC, 27: S_SHOP, 28: S_SHOP}
ENEMY_TYPES = {8: S_ENEMY, 10: S_ENEMY, 11: S_ENEMY, 13: S_ENEMY, 14: S_VILLAIN, 15: S_ENEMY,
               16: S_ENEMY, 17: S_ENEMY, 18: S_ENEMY}


def type_def(t):
    """(sheet, box, anims) of sprite type t."""
    if t == 0:
        return S_INTRO, NO_BOX, [(0, 0, 0, [(i, 4, []) for i in range(4)]),
                                 (0, 0, 0, [(3, 8, []), (2, 4, []), (1, 2, []), (0, 2, [])])]
    if t == 1:
        return S_NONE, (-24, -28, 24, 12), ZONES         # holds the leader's box within +-16, +-12 px
    if t == 2:
        return S_NONE, (-8, -8, 8, 8), [BLANK] * 50      # kind = eventScripts row
    if t in PARTY_TYPES:
        return PARTY_TYPES[t], CHAR_BOX, char_anims(False)
    if t in NPC_TYPES:
        return NPC_TYPES[t], CHAR_BOX, char_anims(False)
    if t in ENEMY_TYPES:
        return ENEMY_TYPES[t], CHAR_BOX, char_anims(True)
    if t == 29:
        return S_CHEST, (-8, -12, 8, 0), [(0, 0, 1, [(0, 8, [])])] * 46 + [(0, 0, 0, [(1, 1, [])])]
    if t in (31, 41, 42, 43, 44):
        return S_EFFECT, NO_BOX, EFFECT
    if t == 36:
        return S_CURSOR, NO_BOX, [(0, 0, 1, [(0, 6, []), (1, 6, [])])]
    if t == 39:
        return S_PANEL, NO_BOX, [BLANK] * 46 + [(0, 0, 1, [(46, 6, []), (35, 6, [])])]
    if t in (30, 37, 38):
        return {30: S_PORTRAIT, 37: S_BUBBLE_A, 38: S_BUBBLE_B}[t], NO_BOX, [(0, 0, 1, [(0, 8, [])])]
    return S_NONE, NO_BOX, [BLANK]


def definitions():
    out = pk('B', 47)
    for t in range(47):
        sheet, box, anims = type_def(t)
        out += pk('Bhhhh', sheet, *box) + pk('B', len(anims))
        for sx, sy, loop, frames in anims:
            out += pk('bbBB', sx, sy, loop, len(frames))
            for f, ticks, marks in frames:
                out += pk('BBB', f, ticks, len(marks)) + b''.join(pk('hh', *m) for m in marks)
    return out


# ---------------------------------------------------------------- strings (/res/t)
T = [''] * 530
T[0:30] = ['新游戏', '继续游戏', '声音：', '帮助', '关于', '退出', '开', '关', '选择关卡',
           '保存游戏', '读取游戏', '声音：', '帮助', '返回标题', '确定', '取消',
           '确定要退出游戏吗？', '已保存当前游戏', '你的队伍全军覆没了。\n是否从上次存档处重新开始？',
           '返回标题画面吗？\n没有保存的进度将会丢失。', '读取存档吗？\n当前的进度将会丢失。',
           '返回', '是', '否', '感谢游玩，全剧终。', '读取中……', '没有存档', '是否开启声音？',
           '+操作说明\n方向键或2、4、6、8键：行走，选择\n5键或确认键：对话，开宝箱，确认\n'
           '左软键：打开菜单，在菜单中返回\n右软键：跳过对话，切换角色\n'
           '菜单中用左右键切换页面\n也可以点触屏幕行走和选择\n'
           '+探索\n走到人物身旁按确认键交谈\n走到宝箱旁按确认键打开\n走进门口前往别的地方\n'
           '+战斗\n遇到怪物时进入战斗\n攻击：用武器攻击一个敌人\n技能：消耗魔力施展技能\n'
           '物品：使用药品恢复体力或魔力\n防御：本回合受到的伤害减半\n逃跑：离开战斗，有时会失败\n'
           '胜利后获得经验、金币和物品\n经验足够时等级提升，学会新技能\n'
           '+商店\n买入：花金币购买物品\n卖出：以半价卖掉物品\n'
           '+存档\n在菜单的系统页保存游戏\n主菜单的继续游戏读取存档',
           '关于\n青石村传说 1.0\n一款回合制角色扮演游戏。\n游戏中的图像和音乐都是占位素材。']
T[30:34] = ['金钱', '等级', '经验', '物品']
# Item names and hints, keyed by the name string id of their Unit.itemTable rows (row[4]; the
# hint is row[5] = name + 1): weapons (slot 1), armours (slot 2), usables (slot 0), skills (-1/-2).
ITEMS = {34: ('木剑', '练习用的木剑。攻击+2'), 36: ('铁剑', '铁匠打造的长剑。攻击+4'),
         38: ('青钢剑', '青钢锻造，锋利异常。攻击+6'), 40: ('寒光剑', '剑身泛着寒光。攻击+8'),
         42: ('龙泉剑', '传说中的名剑。攻击+10 防御+5'), 44: ('短杖', '初学者用的法杖。攻击+2'),
         46: ('桃木杖', '桃木制成的法杖。攻击+4'), 48: ('玉骨扇', '玉骨制成的折扇。攻击+6'),
         50: ('灵犀杖', '蕴含灵力的法杖。攻击+8'), 52: ('铁拳套', '精铁打造的拳套。攻击+4'),
         54: ('布衣', '普通的布衣。防御+2'), 56: ('皮甲', '兽皮缝制的护甲。防御+4'),
         58: ('锁子甲', '铁环相扣的铠甲。防御+6'), 60: ('铁甲', '厚重的铁甲。防御+8'),
         62: ('龙鳞甲', '龙鳞编成的宝甲。攻击+5 防御+10'), 64: ('布袍', '轻便的布袍。防御+2'),
         66: ('道袍', '修道之人的长袍。防御+4'), 68: ('灵丝袍', '灵蚕丝织成的长袍。防御+6'),
         70: ('霓裳羽衣', '轻若无物的仙衣。防御+8'), 72: ('短褂', '粗布短褂。防御+2'),
         74: ('护心甲', '护住心口的软甲。防御+4'), 76: ('铜甲', '黄铜打造的铠甲。防御+6'),
         78: ('止血草', '恢复一名同伴体力100'), 80: ('金创药', '恢复一名同伴体力200'),
         82: ('大还丹', '珍贵的丹药，恢复体力400'), 84: ('清心丹', '恢复一名同伴魔力100'),
         86: ('灵芝', '恢复一名同伴魔力200'), 88: ('雪莲', '恢复一名同伴魔力400'),
         90: ('回春散', '恢复体力和魔力各100'), 92: ('九转丹', '恢复体力和魔力各200'),
         94: ('天香露', '恢复体力和魔力各400'), 96: ('仙丹', '恢复一名同伴体力2000'),
         98: ('玉露', '恢复一名同伴魔力2000'), 100: ('还魂丹', '恢复体力2000，魔力1000'),
         102: ('剑气', '攻击一个敌人。消耗魔力20'), 104: ('旋风斩', '攻击全体敌人。消耗魔力30'),
         106: ('万剑诀', '万剑齐发，攻击全体敌人。消耗魔力50'), 108: ('火球术', '火球攻击一个敌人。消耗魔力25'),
         110: ('烈焰术', '烈焰攻击全体敌人。消耗魔力30'), 112: ('天火燎原', '天火攻击全体敌人。消耗魔力50'),
         114: ('飞刀', '飞刀攻击一个敌人。消耗魔力30'), 116: ('暗器雨', '暗器攻击全体敌人。消耗魔力60'),
         118: ('治疗术', '恢复一名同伴体力80。消耗魔力15'), 120: ('回春术', '恢复一名同伴体力150。消耗魔力25'),
         122: ('群体治疗', '恢复全体同伴体力80。消耗魔力20'), 124: ('甘霖术', '恢复全体同伴体力120。消耗魔力35'),
         126: ('复苏术', '恢复一名同伴体力1000。消耗魔力35'), 128: ('神佑术', '恢复全体同伴体力1000。消耗魔力75')}
for i, (name, hint) in ITEMS.items():
    T[i], T[i + 1] = name, hint
T[130:142] = ['神秘的物品', '武器', '盔甲', '坐骑', '道具', '技能', '体力', '魔力', '攻击', '防御', '装备', '状态']
T[142:155] = ['林逸', '苏婉', '石磊', '卸下', '装备', '使用', '买入', '卖出', '攻击', '技能', '物品', '防御', '逃跑']
T[155:170] = ['苏婉加入了队伍！', '石磊加入了队伍！', '苏婉暂时离开了队伍。', '石磊暂时离开了队伍。',
              '获得了新的线索。', '少女施展法术，一道白光笼罩了你们……', '远处传来一声怪叫。',
              '地面剧烈地震动起来。', '四周突然安静了下来。', '村长送给你一把木剑。', '获得200金币。',
              '获得了青钢剑。', '沉重的石门打开了。', '一阵黑雾升了起来……', '……']
# Dialog lines of the events and NPCs the levels use (Unit.dialogTable rows in comments).
LINES = {
    170: '唔……头好痛。这里是村外的田野吗？',                      # row 0: intro, the cursed spirit
    171: '嘿嘿嘿……又来了几个迷路的人类。', 172: '什么东西？快给我出来！',
    173: '你们的力量……就让我收下吧！', 174: '它冲过来了，大家准备战斗！',
    175: '它倒下了……咦，怎么变成了一个女孩子？', 176: '喂，你没事吧？',
    177: '谢谢你们，是你们解开了我身上的诅咒。', 178: '诅咒？是谁干的？',
    179: '是魔将……我送你们去青石村，村长会告诉你们一切。',
    180: '这里就是青石村吧。', 181: '村民们看起来都很不安。',       # row 1: quest 0
    182: '听说村子东边最近常有怪物出没。', 183: '先找村长问问情况吧。', 184: '顺便去商店备些药品。',
    298: '哼，又是你们这些多管闲事的家伙。',                        # row 8: the villain, auto-save
    299: '你就是魔将？是你给那个女孩下了诅咒！', 300: '是又如何？这个村子迟早是我的。',
    301: '出来吧，我的仆从！替我收拾他们！', 302: '小心，它扑过来了！', 303: '来得正好！',
    304: '咦？那怪物居然逃走了。', 305: '魔将也不见了踪影。',
    306: '他们一定躲进了北边的遗迹。', 307: '好，我们从东北角的大门去遗迹看看。',
    367: '我这是在哪儿……对了，我是来青石村找师父的。',            # row 21: the members join
    368: '喂——那边的人，你没事吧？', 369: '看样子是个过路的剑客。',
    370: '我叫林逸，是来寻找师父的。', 371: '我叫石磊，这位是苏婉。', 372: '我们也正要去青石村。',
    373: '村子出了什么事吗？', 374: '最近怪物越来越多，村民都不敢出门。',
    375: '这些怪物是从哪里来的？', 376: '听说是一个叫魔将的家伙在背后操纵。',
    377: '魔将……我的师父也在追查他。', 378: '那就巧了，我们的目标一样。',
    379: '一个人走太危险，不如结伴同行？', 380: '好！多一个人多一份力量。', 381: '那就这么说定了。',
    382: '我力气大，打架交给我。', 383: '哈哈，那我就放心了。',
    384: '苏婉懂得治疗的法术，受了伤就找她。', 385: '太好了，请多指教。',
    386: '东边的田野有怪物出没，走路小心。', 387: '我们跟在你后面。', 388: '大家一起加油吧！', 389: '出发！',
    417: '你好，旅行者。路上要多加小心。',                          # row 77: default NPC dialog
    419: '商店里有卖止血草，出门前多备几株。',                      # row 78: tag 4
    420: '东北角的大门通往古老的遗迹。', 421: '遗迹里面会有什么呢？',  # row 79: tag 5
    422: '年轻人，你们就是来帮忙的剑客吧？', 423: '是的，村子出了什么事？',  # row 80: tag 3, the chief
    424: '魔将的手下在村子东边作乱，请你们务必小心。', 425: '交给我们吧。',
    426: '……', 427: '这里好像什么也没有。', 428: '……',              # row 81: tag 6 (a zone)
    429: '你们是外乡人吧？', 430: '是啊，刚到这里。',                # row 82: tag 7
    431: '村子西边的角落里好像有个宝箱。', 432: '谢谢，我去看看。',
    433: '走到宝箱旁边按确认键就能打开。', 434: '明白了。', 435: '一路顺风！',
    489: '能走到这里，说明你们有些本事。', 490: '老人家，您见过魔将吗？',  # row 94: level 1 hermit
}
# Other dialog lines (rows no level uses) get plain lines that fit any speaker.
POOL = ['原来如此，我明白了。', '最近这一带很不太平。', '我们得抓紧时间。', '听说北边的遗迹里藏着宝物。',
        '这件事恐怕没那么简单。', '路上一定要多加小心。', '前面好像有什么动静。', '怪物越来越多了，真让人担心。',
        '谢谢你告诉我这些。', '村长就在村子中间的屋子前。']
for i in range(170, 509):
    T[i] = LINES.get(i, POOL[i % len(POOL)])
QUESTS = [('调查村东的怪物', '青石村东边常有怪物出没，村民们人心惶惶。先找村长问问情况，再去村子东边看看。'),
          ('寻找失踪的村民', '有村民在田野里失踪了，到村外找找他的下落。'),
          ('前往北边的遗迹', '传说遗迹里藏着对付魔将的宝物。'),
          ('前往青石村', '村长送给你们一把木剑和一些盘缠。青石村就在田野的东北方。'),
          ('探索遗迹', '你们在遗迹中找到了一把青钢剑。继续在遗迹里寻找魔将的踪迹。'),
          ('追查魔将', '魔将在青石村东边现身，又带着仆从逃走了。从村子东北角的大门前往遗迹，找到他的下落。'),
          ('集结同伴', '魔将的力量太强，需要更多的同伴。'),
          ('守护青石村', '魔将的大军就要来了，和村民一起守住村子。')]
T[509] = '暂无任务'
for k, (title, text) in enumerate(QUESTS):
    T[510 + 2 * k], T[511 + 2 * k] = title, text
T[526:530] = ['第一章 青石村', '林逸踏上了寻找师父的旅途。', '在青石村，他将遇到新的伙伴。', '未完待续……']


def strings():
    assert len(T) == 530 and all(T) and all(len(s) < 512 for s in T)
    return pk('H', len(T)) + b''.join(pk('H', len(s)) + s.encode('utf-16-be') for s in T)


# ---------------------------------------------------------------- sounds (/res/snd)
SOUND_SIZES = [14205, 6254, 3301, 5592, 738]      # MainCanvas.soundSizes


def varlen(n):
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.insert(0, (n & 127) | 128)
    return bytes(b)


def silent_midi(size):
    """A format 0 MIDI file of 16 silent beats, padded to size bytes with a text meta event."""
    tempo, end = b'\0\xff\x51\x03\x07\xa1\x20', varlen(1536) + b'\xff\x2f\x00'
    n = size - 14 - 8 - len(tempo) - 3 - 2 - len(end)
    track = tempo + b'\0\xff\x01' + varlen(n) + b' ' * n + end
    data = b'MThd' + pk('IHHH', 6, 0, 1, 96) + b'MTrk' + pk('I', len(track)) + track
    assert len(data) == size and len(varlen(n)) == 2
    return data


# ---------------------------------------------------------------- levels (/res/l<n>)
# '#' wall (code 10, drawn with tile frame 0), '.' floor, 'D' door mark, 'P' pad mark (floor).
TILES = {'#': (10, 1), '.': (0, 0), 'D': (0, 2), 'P': (0, 3)}
T_ZONE, T_EVENT, T_CHEST = 1, 2, 29
START, HELD = 1, 4                                     # flags: the event starts at once; a
                                                       # member waits (not ticked) until it joins

# Level 0, 48 x 25: the field (south-west, intro) with the leader's start (220, 260); the
# village (north) and its east strip; columns 32..46 are the battle arena (never in view
# outside battles); the two party members wait below the arena's view (bottom row).
LEVEL0 = ['#' * 48] + [
    '#' + '.' * 26 + 'DDD' + '.' + '#' + '.' * 15 + '#'] + [
    '#....####.....####...####......#' + '.' * 15 + '#'] * 3 + [
    '#' + '.' * 30 + '#' + '.' * 15 + '#'] * 6 + [
    '#' * 19 + '..' + '###' + '.' * 7 + '#' + '.' * 15 + '#'] + [
    '#' + row + '#' + '.' * 7 + '#' + '.' * 15 + '#' for row in [
        '.' * 22,
        '...##.................',
        '...##.................',
        *['.' * 22] * 4,
        '.' * 15 + '##' + '.' * 5,
        '........##.....##.....',
        '........##.........PPP',
        '.' * 19 + 'PPP',
        '.' * 22]] + ['#' * 48]
# Play order: row 21 runs at once (row 0 sets flag 21, so the join must come first); row 32
# runs when the leader enters the village (one event at a time: a halting event clears
# Unit.eventRunning for all, so two events must never run together); the
# leader then walks east across row 0's band: the intro fight (battle zone kind 6 -> arena 7),
# after which row 0's opcode 17 on tag 6 (the pad, kind 8) moves the party to kind 9 in the
# village; crossing the village meets row 1 (quest), the NPCs, shop and chest; the east strip has
# row 8 (auto-save; its battle at (410, 140) lies outside every battle zone, so it is skipped) and
# the monster; the door (kind 2) leads to level 1 (kind 3), whose door (kind 4, opened with fire)
# leads back to 5. Row 4 (a side event in the south-west of the field) must run before row 1,
# which sets its flag.
# Tags: 1, 2 members; 3..7 what rows 0 and 32 name; the rest unique and non-zero (0 is the leader).
ACTORS0 = [
    # (type, anim/kind, x, y, tag, cells (l, t, r, b), flags)
    (T_EVENT, 32, 24, 24, 40, (16, 16, 496, 176), 0),      # row 32: in the village, gives NPC tags 3..7 dialogs
    (T_EVENT, 21, 24, 24, 41, (0, 0, 0, 0), START),        # row 21: opening, tags 1 and 2 join (opcode 15)
    (T_EVENT, 0, 236, 288, 42, (232, 192, 240, 384), 0),   # row 0: intro fight, across the field east of the start
    (T_EVENT, 1, 124, 96, 43, (120, 16, 128, 176), 0),     # row 1: quest update (opcode 9), across the village
    (T_EVENT, 8, 440, 296, 44, (384, 288, 496, 304), 0),   # row 8: auto-save at (450, 300) (opcode 20), east strip
    (T_EVENT, 4, 64, 352, 45, (16, 320, 120, 384), 0),     # row 4: the chief's gift (opcodes 11, 24), south-west field
    (4, 2, 536, 384, 1, (0, 0, 0, 0), HELD),               # member A (tag 1), joins in row 21
    (6, 2, 568, 384, 2, (0, 0, 0, 0), HELD),               # member B (tag 2), joins in row 21
    (12, 2, 256, 100, 3, (0, 0, 0, 0), 0),                 # village chief (dialog 80)
    (19, 2, 176, 150, 4, (0, 0, 0, 0), 0),                 # villager (dialog 78)
    (20, 2, 368, 100, 5, (0, 0, 0, 0), 0),                 # villager (dialog 79)
    (21, 2, 160, 56, 7, (0, 0, 0, 0), 0),                  # villager (dialog 82)
    (27, 2, 312, 150, 20, (0, 0, 0, 0), 0),                # shopkeeper
    (T_CHEST, 31, 40, 40, 21, (0, 0, 0, 0), 0),            # chest: item 31
    (T_ZONE, 0, 256, 200, 22, (15, 15, 497, 385), 0),      # camera bounds: the walkable part (+15 = 0,0,512,400)
    (T_ZONE, 2, 456, 40, 23, (0, 0, 0, 0), 0),             # door to level 1 (north-east)
    (T_ZONE, 5, 456, 104, 24, (0, 0, 0, 0), 0),            # landing when coming back from level 1
    (T_ZONE, 6, 440, 240, 25, (16, 192, 496, 384), 0),     # battle zone: field and east strip (not row 8's y 140)
    (T_ZONE, 7, 632, 200, 26, (527, 55, 737, 345), 0),     # arena (+15 = the screen 512,40,752,360)
    (T_ZONE, 8, 344, 360, 6, (0, 0, 0, 0), 0),             # pad (tag 6: row 0 ends with opcode 17 on it)
    (T_ZONE, 9, 56, 120, 27, (0, 0, 0, 0), 0),             # pad landing, west end of the village
    (15, 0, 440, 352, 28, (392, 320, 488, 384), 0),        # monsters guarding the south of the east strip
]

# Level 1, 30 x 25: the ruins; enter at the south, door back below it.
LEVEL1 = ['#' * 30] + ['#' + '.' * 28 + '#'] * 4 + [
    '#.....##...............##....#'] * 2 + ['#' + '.' * 28 + '#'] * 4 + [
    '#' * 12 + '.' * 6 + '#' * 12] + ['#' + '.' * 28 + '#'] * 4 + [
    '#.....##...............##....#'] * 2 + ['#' + '.' * 28 + '#'] * 5 + [
    '#' + '.' * 13 + 'DDD' + '.' * 12 + '#', '#' * 30]
ACTORS1 = [
    (T_EVENT, 42, 24, 24, 40, (0, 0, 0, 0), START),        # row 42: gives tag 3 dialog 94
    (T_EVENT, 6, 240, 200, 41, (192, 192, 288, 208), 0),   # row 6: a sword in the ruins (opcodes 13, 24), the gap
    (22, 2, 240, 96, 3, (0, 0, 0, 0), 0),                  # hermit (dialog 94)
    (24, 2, 72, 300, 8, (0, 0, 0, 0), 0),                  # wanderer (default dialog 77)
    (T_CHEST, 43, 424, 48, 21, (0, 0, 0, 0), 0),           # chest: 300 coins
    (T_ZONE, 0, 240, 200, 22, (15, 15, 465, 385), 0),      # camera bounds (+15 = the map)
    (T_ZONE, 3, 240, 320, 23, (0, 0, 0, 0), 0),            # landing from level 0's door
    (T_ZONE, 4, 240, 376, 24, (0, 0, 0, 0), 0),            # door back to level 0
]
LEVELS = [(LEVEL0, 0x5a8a3a, ACTORS0), (LEVEL1, 0x6a6a78, ACTORS1)]


def level(rows, floor, actors):
    assert len(set(map(len, rows))) == 1
    out = pk('HHBiB', len(rows[0]), len(rows), 16, floor, S_TILES)
    for layer in (0, 1):
        out += bytes(TILES[c][layer] for r in rows for c in r)
    out += pk('H', len(actors))
    for t, anim, x, y, tag, cells, flags in actors:
        out += pk('BbhhhhhhhB', t, anim, x, y, tag, *cells, flags)
    return out


# ---------------------------------------------------------------- cfg and sheets
FONTS = [0xffffff, 0xffee77, 0xaaaaaa, 0xffff00]


def cfg():
    images, columns = len(IMAGES), len(LEVELS)
    bits = images * columns
    flags = b''.join(pk('I', 0xffffffff if (w + 1) * 32 <= bits else (1 << (bits - w * 32)) - 1)
                     for w in range((bits + 31) // 32))
    out = pk('bbb', len(SHEETS), images, columns) + flags + definitions()
    out += pk('H', 91) + b''.join(pk('h', round(math.sin(math.radians(d)) * 1024)) for d in range(91))
    out += pk('B', len(FONTS)) + b''.join(pk('BBiBH', 1, S_PANEL, c, 16, 0) for c in FONTS)
    return out


def sheets():
    out = b''
    for image, frames in SHEETS:
        out += pk('BH', image, len(frames)) + b''.join(pk('hhhhhh', *f) for f in frames)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'cfg': cfg(), 'a': sheets(), 't': strings(),
             'snd': pk('Hi', len(SOUND_SIZES), 0) + b''.join(map(silent_midi, SOUND_SIZES)),
             'splash.png': png(*SPLASH), 'title.png': png(*TITLE)}
    for n, (rows, floor, actors) in enumerate(LEVELS):
        files['l%d' % n] = level(rows, floor, actors)
    for i, img in enumerate(IMAGES):
        if img:
            files['i%d.png' % i] = png(*img)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
