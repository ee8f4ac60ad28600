-- Source of assets/renlalor.sqlite, the empty base that QueriesLibrary copies on first start.
-- The welcome category, editor and news are not here: FLArticleDAO.importWelcomeDatas inserts
-- them right after the copy. The helper opens the base with version 1.
PRAGMA user_version = 1;

CREATE TABLE categories (
    id_category INTEGER,
    name TEXT,
    position INTEGER,
    selected INTEGER
);

CREATE TABLE editors (
    id_editor INTEGER PRIMARY KEY,
    name TEXT,
    logo TEXT,
    message TEXT,
    message_url TEXT,
    banner TEXT,
    banner_url TEXT,
    banner_width REAL,
    banner_height REAL,
    pub_active TEXT,
    deleted TEXT
);

CREATE TABLE favorites (
    id_editor INTEGER PRIMARY KEY
);

CREATE TABLE news (
    id_news INTEGER PRIMARY KEY,
    title TEXT,
    editor_id INTEGER,
    date INTEGER,
    content TEXT,
    image TEXT,
    longitude REAL,
    latitude REAL,
    link TEXT,
    movie_link TEXT,
    type_video INTEGER,
    source TEXT,
    keyword TEXT,
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    premium INTEGER,
    a_la_une INTEGER
);

CREATE TABLE news_categories (
    news_id INTEGER,
    category_id INTEGER
);

CREATE TABLE readings (
    id_news INTEGER PRIMARY KEY,
    date INTEGER,
    sended INTEGER
);

CREATE TABLE top3 (
    position INTEGER PRIMARY KEY,
    news_id INTEGER,
    title TEXT
);

CREATE TABLE sponsorises (
    id_sponsorise INTEGER PRIMARY KEY,
    title TEXT,
    content TEXT,
    image TEXT,
    link TEXT,
    priority INTEGER,
    emplacement TEXT
);

CREATE TABLE sponsorises_categories (
    sponsorise_id INTEGER,
    category_id INTEGER,
    PRIMARY KEY (sponsorise_id, category_id)
);

CREATE TABLE widgets (
    widget_type INTEGER,
    category_id INTEGER,
    position INTEGER,
    start_time TEXT,
    end_time TEXT,
    day INTEGER
);

-- FLWeatherDAO only updates this table, so it holds exactly one row.
CREATE TABLE weather (
    uv INTEGER,
    visibility REAL,
    wind INTEGER,
    direction TEXT,
    sunup TEXT,
    sundown TEXT
);
INSERT INTO weather DEFAULT VALUES;

CREATE TABLE weather_pictos (
    id_picto INTEGER PRIMARY KEY,
    animation TEXT,
    image TEXT,
    owm INTEGER,
    red INTEGER,
    green INTEGER,
    blue INTEGER,
    condition TEXT,
    show_humidity INTEGER
);

CREATE TABLE weather_hours (
    id_hour INTEGER PRIMARY KEY,
    picto_id INTEGER,
    temperature REAL,
    humidity REAL
);

CREATE TABLE weather_days (
    id_day INTEGER PRIMARY KEY,
    picto_id INTEGER,
    temperature REAL,
    humidity REAL
);
