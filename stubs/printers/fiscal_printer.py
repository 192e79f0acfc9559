#!/usr/bin/env python3
"""Stands in for a Datecs DP-25 fiscal printer on TCP, as the app's Fmp10 driver speaks to it
(printer type 1, connection TCP).

Frames are Datecs-style: a request is 01 LEN SEQ CMD DATA 05 C1 C2 C3 C4 03 and a reply
01 LEN SEQ CMD DATA 04 S0..S5 05 C1 C2 C3 C4 03, where LEN is 0x20 plus the byte count from
LEN to 05 and C1..C4 are the four nibbles (+0x30) of the 16-bit sum from LEN to 05. A frame with
a bad length or sum is answered with NAK (15); a frame that repeats the previous sequence number
gets the previous reply again, without running twice. The printer keeps its receipt and day:
receipts (open, items, payments, close, cancel), non-fiscal receipts, X and Z reports, fiscal
memory reports by date or Z number (short and detailed, over the Z reports it keeps), the last
closure's and the day's amounts, remaining Z reports, the last Z's date, the time since the day's
first receipt, cash in and out, clock, serial and VAT queries, VAT rates by period and the status
bytes, counting receipts, documents and Z reports and the day's totals from what it was sent. It
keeps what it is set (payment names I to L, header and footer lines, the logo and whether to print
it, the fiscal code), the last receipt, for duplicates, and an electronic journal of what it
printed, which it prints and describes; the close command it only answers. What it prints goes to
a journal.

Usage: fiscal_printer.py PORT [JOURNAL]
  PORT     TCP port on 127.0.0.1, 0 for any free one; the bound port is printed on stdout when ready.
  JOURNAL  file the printed paper is appended to; stdout without it.
"""

import datetime
import re
import socketserver
import sys
import threading
from decimal import Decimal, ROUND_HALF_UP

STX, ETX, SEP, ETB, NAK = 0x01, 0x03, 0x04, 0x05, 0x15
WIDTH = 42
TIME = '%d-%m-%y %H:%M:%S'
Z_CAPACITY = 1800       # Z reports the fiscal memory holds
CENT = Decimal('0.01')
PAY_NAMES = {'P': 'CASH', 'N': 'CREDIT', 'C': 'CHEQUE', 'D': 'CARD',
             'I': 'PAYMENT I', 'J': 'PAYMENT J', 'K': 'PAYMENT K', 'L': 'PAYMENT L'}

# Status bits: S0 syntax, invalid command, general error; S1 command not permitted; S2 receipts open.
SYNTAX, INVALID, NOT_PERMITTED = 'syntax', 'invalid', 'not permitted'


class CommandError(Exception):
    pass


def money(value):
    return Decimal(value).quantize(CENT, rounding=ROUND_HALF_UP)


def cents(value):
    return str(int(money(value) * 100))


def number(text):
    if not re.fullmatch(r'[+-]?\d+(\.\d+)?', text):
        raise CommandError(SYNTAX)
    return Decimal(text)


class Printer:
    """The printer's memory: settings, counters, the open receipt and the day's totals."""

    def __init__(self, journal):
        self.journal = journal
        self.lock = threading.Lock()
        self.serial = 'DT123456'
        self.fm_number = '02123456'
        self.decimals = '0,2,RON,1111'
        self.vat = {'A': Decimal('19.00'), 'B': Decimal('9.00'), 'C': Decimal('5.00'), 'D': Decimal('0.00')}
        self.clock_offset = datetime.timedelta()
        self.vat_changes = [(self.now(), dict(self.vat))]   # each set of VAT rates and when it was set
        self.pay_names = dict(PAY_NAMES)
        self.cif = 'RO12345678'
        self.header_lines = [''] * 6    # H1 to H6, printed atop each document
        self.footer_lines = [''] * 2    # F1 and F2, printed at the end of each receipt
        self.logo = {}                  # the loaded logo: row number to its bytes, one bit a dot
        self.print_logo = False
        self.documents = 0      # every document printed
        self.printed = []       # the electronic journal: document number, time and lines of each
        self.last_receipt = None    # the last fiscal receipt's lines, for duplicates
        self.last_z = 0         # number of the last Z report
        self.z_reports = []     # the fiscal memory: number, time and totals of each Z report
        self.receipt = None     # the open receipt, fiscal or not
        self.new_day()

    def new_day(self):
        self.receipts_today = 0
        self.first_receipt = None
        self.sales = {code: Decimal('0.00') for code in self.vat}
        self.payments = {code: Decimal('0.00') for code in PAY_NAMES}
        self.cash = Decimal('0.00')
        self.cash_in = Decimal('0.00')
        self.cash_out = Decimal('0.00')

    def now(self):
        return datetime.datetime.now() + self.clock_offset

    def status(self, error):
        s = [0x80, 0x80, 0x80, 0x80, 0x86, 0x98]
        if error == SYNTAX:
            s[0] |= 0x21
        elif error == INVALID:
            s[0] |= 0x22
        elif error == NOT_PERMITTED:
            s[0] |= 0x20
            s[1] |= 0x02
        if self.receipt is not None:
            s[2] |= 0x08 if self.receipt['fiscal'] else 0x20
        return bytes(s)

    def run(self, cmd, data):
        """Runs one command; returns (reply data, status bytes)."""
        with self.lock:
            handler = COMMANDS.get(cmd)
            try:
                if handler is None:
                    raise CommandError(INVALID)
                reply = handler(self, data)
                error = None
            except CommandError as e:
                reply, error = '', e.args[0]
            return reply, self.status(error)

    # --- paper

    def write(self, lines, kept=True):
        """Prints the lines; kept, they go to the electronic journal too."""
        self.journal.write('\n'.join(lines) + '\n')
        self.journal.flush()
        if kept:
            self.printed.append((self.documents, self.now(), lines))

    def row(self, left, right):
        return left + ' ' * max(1, WIDTH - len(left) - len(right)) + right

    def header(self, title):
        lines = ['=' * WIDTH]
        if self.print_logo and self.logo:
            size = (8 * max(len(row) for row in self.logo.values()), max(self.logo) + 1)
            lines.append(('[LOGO %dx%d]' % size).center(WIDTH))
        lines += [text.center(WIDTH) for text in self.header_lines if text]
        return lines + [('CIF %s' % self.cif).center(WIDTH), title.center(WIDTH),
                        self.now().strftime('%d-%m-%Y %H:%M:%S').center(WIDTH)]

    def footer(self):
        return ['%s  %s' % (self.serial, self.fm_number), '=' * WIDTH, '']

    # --- receipts

    def require(self, condition):
        if not condition:
            raise CommandError(NOT_PERMITTED)

    def open_fiscal(self, data):
        self.require(self.receipt is None)
        if len(data.split(',')) < 3:
            raise CommandError(SYNTAX)
        self.documents += 1
        self.receipts_today += 1
        if self.first_receipt is None:
            self.first_receipt = self.now()
        self.receipt = {'fiscal': True, 'lines': self.header('BON FISCAL'), 'items': 0,
                        'groups': {}, 'total': Decimal('0.00'), 'paid': Decimal('0.00'), 'pays': []}
        return '%d,%d' % (self.documents, self.receipts_today)

    def fiscal_text(self, data):
        self.require(self.receipt is not None and self.receipt['fiscal'])
        self.receipt['lines'].append(data[:WIDTH])
        return ''

    def sale(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and not r['pays'])
        if '\t' not in data:
            raise CommandError(SYNTAX)
        names, item = data.split('\t', 1)
        m = re.fullmatch(r'([A-H])([+-]?[\d.]+)(?:\*([\d.]+))?(?:,([+-]?[\d.]+)|;([+-]?[\d.]+))?', item)
        if m is None or m.group(1) not in self.vat:
            raise CommandError(SYNTAX)
        code = m.group(1)
        price = number(m.group(2))
        qty = number(m.group(3)) if m.group(3) else Decimal('1')
        value = money(price * qty)
        lines = names.split('\n') + ['  %s x %s' % (qty.quantize(Decimal('0.001')), money(price))]
        lines[-1] = self.row(lines[-1], '%s %s' % (value, code))
        if m.group(4):
            percent = number(m.group(4))
            if abs(percent) > 100:
                raise CommandError(SYNTAX)
            change = money(value * percent / 100)
            lines.append(self.row('  %s %s%%' % ('SURCHARGE' if change > 0 else 'DISCOUNT', percent), str(change)))
            value += change
        elif m.group(5):
            change = money(number(m.group(5)))
            lines.append(self.row('  %s' % ('SURCHARGE' if change > 0 else 'DISCOUNT'), str(change)))
            value += change
        group = r['groups'].get(code, Decimal('0.00')) + value
        self.require(group >= 0)
        r['groups'][code] = group
        r['total'] += value
        r['items'] += 1
        r['lines'].extend(lines)
        return ''

    def payment(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and r['items'] > 0 and r['paid'] < r['total'])
        m = re.fullmatch(r'[^\t]*\t([PNCDIJKL])?([+-]?[\d.]+)?', data)
        if m is None:
            raise CommandError(SYNTAX)
        mode = m.group(1) or 'P'
        amount = money(number(m.group(2))) if m.group(2) else r['total'] - r['paid']
        if amount <= 0:
            raise CommandError(SYNTAX)
        # only cash gives change
        self.require(mode == 'P' or r['paid'] + amount <= r['total'])
        if not r['pays']:
            r['lines'].append(self.row('TOTAL', str(r['total'])))
        r['pays'].append((mode, amount))
        r['paid'] += amount
        rest = r['total'] - r['paid']
        if rest > 0:
            return 'D+' + cents(rest)
        return 'R+' + cents(-rest)

    def close_fiscal(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and r['items'] > 0 and r['paid'] >= r['total'])
        lines = r['lines']
        for mode, amount in r['pays']:
            lines.append(self.row(self.pay_names[mode], str(amount)))
            self.payments[mode] += amount
        change = r['paid'] - r['total']
        if change > 0:
            lines.append(self.row('CHANGE', str(change)))
            self.payments['P'] -= change
        self.cash += sum((a for m, a in r['pays'] if m == 'P'), Decimal('0.00')) - change
        for code, value in sorted(r['groups'].items()):
            rate = self.vat[code]
            lines.append(self.row('VAT %s %s%%' % (code, rate), str(money(value * rate / (100 + rate)))))
            self.sales[code] += value
        lines.append('BON FISCAL NR. %d  DOC %d  Z %d' % (self.receipts_today, self.documents, self.last_z + 1))
        lines += [text.center(WIDTH) for text in self.footer_lines if text]
        self.last_receipt = lines
        self.write(lines + self.footer())
        self.receipt = None
        return '%d,%d' % (self.documents, self.receipts_today)

    def cancel_fiscal(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and not r['pays'])
        self.write(r['lines'] + ['*** ANULAT ***'.center(WIDTH)] + self.footer())
        self.receipt = None
        return ''

    def transaction(self, data):
        r = self.receipt
        if r is None or not r['fiscal']:
            return '0,0,0,0'
        return '1,%d,%s,%s' % (r['items'], cents(r['total']), cents(r['paid']))

    def open_non_fiscal(self, data):
        self.require(self.receipt is None)
        self.documents += 1
        self.receipt = {'fiscal': False, 'lines': self.header('BON NEFISCAL')}
        return str(self.documents)

    def non_fiscal_text(self, data):
        self.require(self.receipt is not None and not self.receipt['fiscal'])
        self.receipt['lines'].append(data[:WIDTH])
        return ''

    def close_non_fiscal(self, data):
        self.require(self.receipt is not None and not self.receipt['fiscal'])
        self.write(self.receipt['lines'] + ['DOC %d' % self.documents] + self.footer())
        self.receipt = None
        return str(self.documents)

    def duplicate(self, data):
        """Prints copies (1 to 9) of the last fiscal receipt, marked as duplicates."""
        self.require(self.receipt is None and self.last_receipt is not None)
        if not re.fullmatch('[1-9]', data):
            raise CommandError(SYNTAX)
        for _ in range(int(data)):
            self.documents += 1
            self.write(self.last_receipt + ['*** DUPLICAT ***'.center(WIDTH)] + self.footer())
        return ''

    # --- day

    def daily_report(self, data):
        self.require(self.receipt is None)
        kind = data[:1]
        if kind not in ('0', '2'):
            raise CommandError(SYNTAX)
        self.documents += 1
        closure = self.last_z + 1
        total = sum(self.sales.values(), Decimal('0.00'))
        lines = self.header('RAPORT Z' if kind == '0' else 'RAPORT X')
        lines.append('Z NR. %d  DOC %d' % (closure, self.documents))
        for code, value in sorted(self.sales.items()):
            lines.append(self.row('TOTAL %s %s%%' % (code, self.vat[code]), str(value)))
        lines.append(self.row('TOTAL', str(total)))
        for mode, value in self.payments.items():
            if value:
                lines.append(self.row(self.pay_names[mode], str(value)))
        lines.append(self.row('BONURI FISCALE', str(self.receipts_today)))
        lines.append(self.row('CASH IN DRAWER', str(self.cash)))
        self.write(lines + self.footer())
        reply = ','.join([str(closure), cents(total)] + [cents(self.sales[c]) for c in sorted(self.sales)])
        if kind == '0':
            self.z_reports.append({'number': closure, 'time': self.now(), 'sales': dict(self.sales),
                                   'receipts': self.receipts_today})
            self.last_z = closure
            self.new_day()
        return reply

    def period(self, data):
        """The two ddmmyy dates of a period, the first not after the second."""
        fields = data.split(',')
        if len(fields) != 2:
            raise CommandError(SYNTAX)
        try:
            start, end = (datetime.datetime.strptime(f, '%d%m%y').date() for f in fields)
        except ValueError:
            raise CommandError(SYNTAX)
        if start > end:
            raise CommandError(SYNTAX)
        return start, end

    def fiscal_memory_report(self, data, detailed):
        """Prints the Z reports between two ddmmyy dates."""
        self.require(self.receipt is None)
        start, end = self.period(data)
        self.print_z_reports('%s - %s' % (start.strftime('%d-%m-%Y'), end.strftime('%d-%m-%Y')),
                             [z for z in self.z_reports if start <= z['time'].date() <= end], detailed)
        return ''

    def fiscal_memory_report_by_number(self, data, detailed):
        """Prints the Z reports numbered from the first to the second number."""
        self.require(self.receipt is None)
        m = re.fullmatch(r'(\d+),(\d+)', data)
        if m is None or not 1 <= int(m.group(1)) <= int(m.group(2)):
            raise CommandError(SYNTAX)
        first, last = int(m.group(1)), int(m.group(2))
        self.print_z_reports('Z NR. %d - %d' % (first, last),
                             [z for z in self.z_reports if first <= z['number'] <= last], detailed)
        return ''

    def print_z_reports(self, span, reports, detailed):
        """Prints the Z reports, each with its totals, and their totals."""
        self.documents += 1
        lines = self.header('RAPORT MF DETALIAT' if detailed else 'RAPORT MF SUMAR')
        lines.append(span)
        totals = {}
        for z in reports:
            lines.append(self.row('Z NR. %d  %s' % (z['number'], z['time'].strftime('%d-%m-%Y')),
                                  str(sum(z['sales'].values(), Decimal('0.00')))))
            for code, value in sorted(z['sales'].items()):
                if detailed:
                    lines.append(self.row('  TOTAL %s' % code, str(value)))
                totals[code] = totals.get(code, Decimal('0.00')) + value
            if detailed:
                lines.append(self.row('  BONURI FISCALE', str(z['receipts'])))
        for code, value in sorted(totals.items()):
            lines.append(self.row('TOTAL %s' % code, str(value)))
        lines.append(self.row('TOTAL', str(sum(totals.values(), Decimal('0.00')))))
        lines.append(self.row('RAPOARTE Z', str(len(reports))))
        self.write(lines + self.footer())

    def short_fiscal_memory_report(self, data):
        return self.fiscal_memory_report(data, False)

    def detailed_fiscal_memory_report(self, data):
        return self.fiscal_memory_report(data, True)

    def short_report_by_number(self, data):
        return self.fiscal_memory_report_by_number(data, False)

    def detailed_report_by_number(self, data):
        return self.fiscal_memory_report_by_number(data, True)

    def vat_rates_report(self, data):
        """Prints the VAT rates in force between two ddmmyy dates, each set with when it was set."""
        self.require(self.receipt is None)
        start, end = self.period(data)
        self.documents += 1
        lines = self.header('RAPORT COTE TVA')
        lines.append('%s - %s' % (start.strftime('%d-%m-%Y'), end.strftime('%d-%m-%Y')))
        for i, (since, rates) in enumerate(self.vat_changes):
            until = self.vat_changes[i + 1][0].date() if i + 1 < len(self.vat_changes) else end
            if since.date() <= end and until >= start:
                lines.append('DE LA %s' % since.strftime('%d-%m-%Y %H:%M'))
                lines += [self.row('  COTA %s' % code, '%s%%' % rate) for code, rate in sorted(rates.items())]
        self.write(lines + self.footer())
        return ''

    def cash_in_out(self, data):
        self.require(self.receipt is None)
        if data:
            amount = money(number(data))
            if amount > 0:
                self.cash_in += amount
            elif -amount > self.cash:
                return 'F,%s,%s,%s' % (cents(self.cash), cents(self.cash_in), cents(self.cash_out))
            else:
                self.cash_out -= amount
            self.cash += amount
            self.documents += 1
            self.write(self.header('DEPUNERE' if amount > 0 else 'RETRAGERE')
                       + [self.row('SUMA', str(abs(amount))), self.row('CASH IN DRAWER', str(self.cash))]
                       + self.footer())
        return 'P,%s,%s,%s' % (cents(self.cash), cents(self.cash_in), cents(self.cash_out))

    def daily_info(self, data):
        return ','.join([cents(self.payments[m]) for m in 'PNDCIJKL'] + [str(self.last_z + 1), str(self.documents)])

    def last_document(self, data):
        return str(self.documents)

    def last_closure(self, data):
        """P, the last Z's number, its totals in groups A to F and its time; F alone before any Z."""
        if not self.z_reports:
            return 'F'
        z = self.z_reports[-1]
        return ','.join(['P%d' % z['number']] + [cents(z['sales'].get(c, 0)) for c in 'ABCDEF']
                        + [z['time'].strftime(TIME)])

    def day_totals(self, data):
        return ','.join(cents(self.sales.get(c, 0)) for c in 'ABCDEF')

    def free_z_reports(self, data):
        return '%d,%d' % (Z_CAPACITY - len(self.z_reports), Z_CAPACITY)

    def last_z_time(self, data):
        """The last Z's time, empty before any Z."""
        return self.z_reports[-1]['time'].strftime(TIME) if self.z_reports else ''

    def since_first_receipt(self, data):
        """Seconds since the day's first receipt, 0 before it."""
        if self.first_receipt is None:
            return '0'
        return str(int((self.now() - self.first_receipt).total_seconds()))

    def electronic_journal(self, data):
        """PL prints the electronic journal, the documents printed so far; I reads its documents,
        lines, first and last document numbers and times."""
        if data == 'I':
            if not self.printed:
                return '0,0,0,0,-,-'
            (first, since, _), (last, until, _) = self.printed[0], self.printed[-1]
            lines = sum(len(p[2]) for p in self.printed)
            return '%d,%d,%d,%d,%s,%s' % (len(self.printed), lines, first, last, since.strftime(TIME),
                                          until.strftime(TIME))
        if data != 'PL':
            raise CommandError(SYNTAX)
        self.require(self.receipt is None)
        self.documents += 1
        lines = self.header('JURNAL ELECTRONIC')
        for _, _, printed in self.printed:
            lines += printed
        self.write(lines + self.footer(), False)
        return ''

    # --- settings and status

    def date_time(self, data):
        return self.now().strftime(TIME)

    def set_date_time(self, data):
        try:
            wanted = datetime.datetime.strptime(data, TIME)
        except ValueError:
            raise CommandError(SYNTAX)
        self.clock_offset = wanted - datetime.datetime.now()
        return ''

    def diagnostic(self, data):
        return '1.00BG 01Jan20 1200,FFFF,00000000,6,%s,%s' % (self.serial, self.fm_number)

    def print_diagnostic(self, data):
        self.require(self.receipt is None)
        self.write(self.header('DIAGNOSTIC') + [self.diagnostic(data)] + self.footer())
        return ''

    def multiplier_decimals(self, data):
        if data:
            fields = data.split(',')
            if len(fields) != 8:
                raise CommandError(SYNTAX)
            rates = [number(f) for f in fields[4:]]
            self.require(self.receipt is None)
            self.decimals = ','.join(fields[:4])
            self.vat = dict(zip('ABCD', (money(r) for r in rates)))
            self.vat_changes.append((self.now(), dict(self.vat)))
            return ''
        return ','.join([self.decimals] + [str(self.vat[c]) for c in 'ABCD'])

    def vat_rates(self, data):
        return ','.join(str(self.vat[c]) for c in 'ABCD')

    def get_status(self, data):
        return ''

    def paper_feed(self, data):
        self.write([''] * (int(data) if data.isdigit() else 1), False)
        return ''

    def payment_name(self, data):
        """Reads the name of payment I, J, K or L, or sets it from the letter, a comma and the name."""
        code, comma, name = data.partition(',')
        if code not in ('I', 'J', 'K', 'L') or comma and not name:
            raise CommandError(SYNTAX)
        if comma:
            self.pay_names[code] = name
            return ''
        return self.pay_names[code]

    def header_footer(self, data):
        """Sets header line H1 to H6 or footer line F1 or F2 to the text after it, or turns the logo off
        or on (L0, L1)."""
        m = re.fullmatch(r'([HF])(\d)(.*)|L([01])', data)
        if m is None:
            raise CommandError(SYNTAX)
        if m.group(4):
            self.print_logo = m.group(4) == '1'
            return ''
        lines = self.header_lines if m.group(1) == 'H' else self.footer_lines
        number, text = int(m.group(2)), m.group(3).strip()
        if not 1 <= number <= len(lines) or len(text) > WIDTH:
            raise CommandError(SYNTAX)
        lines[number - 1] = text
        return ''

    def logo_row(self, data):
        """Loads row 0 to 95 of the logo, in hex; row 0 starts a new logo."""
        m = re.fullmatch(r'(\d+),((?:[0-9a-fA-F]{2}){1,48})', data)
        if m is None or int(m.group(1)) > 95:
            raise CommandError(SYNTAX)
        if int(m.group(1)) == 0:
            self.logo = {}
        self.logo[int(m.group(1))] = bytes.fromhex(m.group(2))
        return ''

    def fiscal_code(self, data):
        return self.cif

    def set_fiscal_code(self, data):
        if not re.fullmatch(r'(RO)?\d{2,10}', data):
            raise CommandError(SYNTAX)
        self.cif = data
        return ''

    def close_printer(self, data):
        """Nothing to close here; answers."""
        return ''


COMMANDS = {
    0x26: Printer.open_non_fiscal, 0x27: Printer.close_non_fiscal, 0x2A: Printer.non_fiscal_text,
    0x2B: Printer.header_footer, 0x2C: Printer.paper_feed, 0x30: Printer.open_fiscal, 0x31: Printer.sale,
    0x32: Printer.vat_rates_report, 0x35: Printer.payment, 0x36: Printer.fiscal_text,
    0x38: Printer.close_fiscal, 0x3C: Printer.cancel_fiscal, 0x3D: Printer.set_date_time,
    0x3E: Printer.date_time, 0x40: Printer.last_closure, 0x41: Printer.day_totals,
    0x44: Printer.free_z_reports, 0x45: Printer.daily_report, 0x46: Printer.cash_in_out,
    0x47: Printer.print_diagnostic, 0x49: Printer.detailed_report_by_number, 0x4A: Printer.get_status,
    0x4C: Printer.transaction, 0x4F: Printer.short_fiscal_memory_report, 0x53: Printer.multiplier_decimals,
    0x55: Printer.payment_name, 0x56: Printer.last_z_time, 0x57: Printer.since_first_receipt,
    0x5A: Printer.diagnostic, 0x5E: Printer.detailed_fiscal_memory_report,
    0x5F: Printer.short_report_by_number, 0x61: Printer.vat_rates, 0x62: Printer.set_fiscal_code,
    0x63: Printer.fiscal_code, 0x6D: Printer.duplicate, 0x6E: Printer.daily_info,
    0x71: Printer.last_document, 0x73: Printer.logo_row, 0x78: Printer.close_printer,
    0x7A: Printer.electronic_journal,
}


def checksum(body):
    total = sum(body) & 0xFFFF
    return bytes(((total >> shift) & 0x0F) + 0x30 for shift in (12, 8, 4, 0))


def reply_frame(seq, cmd, data, status):
    body = bytes([0x20 + len(data) + 11, seq, cmd]) + data + bytes([SEP]) + status + bytes([ETB])
    return bytes([STX]) + body + checksum(body) + bytes([ETX])


class Connection(socketserver.BaseRequestHandler):

    def handle(self):
        printer = self.server.printer
        last_seq, last_reply = None, None
        buffer = b''
        while True:
            chunk = self.request.recv(1024)
            if not chunk:
                return
            buffer += chunk
            while True:
                start = buffer.find(bytes([STX]))
                if start < 0:
                    buffer = b''
                    break
                end = buffer.find(bytes([ETX]), start)
                if end < 0:
                    buffer = buffer[start:]
                    break
                frame, buffer = buffer[start:end + 1], buffer[end + 1:]
                if (len(frame) < 10 or frame[-6] != ETB or frame[1] != len(frame) - 10 + 0x24
                        or checksum(frame[1:-5]) != frame[-5:-1] or not 0x20 <= frame[2] <= 0x7F):
                    self.request.sendall(bytes([NAK]))
                    continue
                seq, cmd = frame[2], frame[3]
                if seq == last_seq and last_reply is not None and last_reply[3] == cmd:
                    # the host repeats a frame whose reply it lost
                    self.request.sendall(last_reply)
                    continue
                data, status = printer.run(cmd, frame[4:-6].decode('latin-1'))
                last_seq, last_reply = seq, reply_frame(seq, cmd, data.encode('latin-1', 'replace'), status)
                self.request.sendall(last_reply)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    journal = open(sys.argv[2], 'a', encoding='utf-8') if len(sys.argv) == 3 else sys.stdout
    server = Server(('127.0.0.1', int(sys.argv[1])), Connection)
    server.printer = Printer(journal)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
