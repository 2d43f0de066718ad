#!/usr/bin/env python3
"""Rebuilds src/main/assets/bible.db and src/main/assets/bless.sql from the text in data/.

Run from anywhere: python3 data/build_db.py
Texts (book names, verses, subheadings, commentaries) are stored encoded as the app reads them:
Base64 of the UTF-8 bytes, each XORed with the key's bytes in turn (key "DEFAULT").
"""
import base64
import os
import sqlite3

KEY = b"DEFAULT"
HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, "..", "src", "main", "assets")

SCHEMA = """
PRAGMA page_size = 1024;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE libros (_id INTEGER PRIMARY KEY, nombre TEXT, book_number INTEGER);
CREATE TABLE versiculos (_id INTEGER PRIMARY KEY, numero INTEGER, capitulo INTEGER, libro INTEGER, texto TEXT, bis INTEGER NOT NULL DEFAULT 0, mark INTEGER NOT NULL DEFAULT 0);
CREATE TABLE notas (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT, date TEXT);
CREATE TABLE cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);
CREATE TABLE comentarios (book_number INTEGER, chapter_number_from INTEGER, verse_number_from INTEGER, text TEXT);
CREATE TABLE bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);
"""


def encode(text):
    data = text.encode("utf-8")
    return base64.b64encode(bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))).decode("ascii")


def rows(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [line.rstrip("\n") for line in f if line.strip() and not line.startswith("#")]


def main():
    books = [line.split("\t") for line in rows("books.tsv")]
    book_id = {name: int(_id) for _id, _, name in books}
    book_number = {name: int(number) for _, number, name in books}

    verses = []
    with open(os.path.join(HERE, "bible.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line.startswith("# ") and line[2:].rsplit(" ", 1)[-1].isdigit():
                book, chapter = line[2:].rsplit(" ", 1)
            elif line and not line.startswith("#"):
                verse, text = line.split(" ", 1)
                verses.append((int(verse), int(chapter), book_id[book], encode(text)))

    bless = []
    path = os.path.join(ASSETS, "bible.db")
    os.makedirs(ASSETS, exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(SCHEMA)
    db.executemany("INSERT INTO libros VALUES (?, ?, ?)", [(int(i), encode(n), int(b)) for i, b, n in books])
    db.executemany("INSERT INTO versiculos (numero, capitulo, libro, texto) VALUES (?, ?, ?, ?)", verses)
    for kind, book, chapter, verse, *text in (line.split("\t") for line in rows("extras.tsv")):
        key = (book_number[book], int(chapter), int(verse))
        if kind == "heading":
            db.execute("INSERT INTO cabezales (book_number, chapter, verse, subheading) VALUES (?, ?, ?, ?)", key + (encode(text[0]),))
        elif kind == "comment":
            db.execute("INSERT INTO comentarios VALUES (?, ?, ?, ?)", key + (encode(text[0]),))
        else:
            bless.append("INSERT INTO bless (book,chapter,verse,sent) VALUES (%d,%d,'%d',0);" % key)
    for statement in bless:
        db.execute(statement)
    db.commit()
    db.execute("VACUUM")
    db.close()
    with open(os.path.join(ASSETS, "bless.sql"), "w", encoding="utf-8") as f:
        f.write("\n".join(bless) + "\n")
    print("%s: %d books, %d verses, %d bless rows" % (os.path.normpath(path), len(books), len(verses), len(bless)))


if __name__ == "__main__":
    main()
